/*
 * Shows an editable table of pilot settings for one pilot index: up to four rows (HIGH_MAIN,
 * HIGH_RES, LOW_MAIN, LOW_RES), each with a frequency, a target level, a pilot type, a measured
 * level and an optional backoff. Setup inflates the layout and wires only the rows enabled in the
 * UI settings. It tags each control with a key of the form PILOT_<index>_<row>_<field>, and the
 * same keys index both the incoming and the outgoing parameter maps. setPilotValues pushes a
 * parameter map into the controls but skips any control the user has edited or is focused on.
 * Edits are recorded by tag in a shared set and reported to an optional listener, addChanges turns
 * them back into scaled raw values, and clearChanges empties the set. In packed-type mode the
 * types of all rows travel as bits of one PILOT_TYPES number instead of per-row values.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.PilotType;
import com.selvonix.ace8android.communication.enums.PilotTypeACE;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class PilotTableView extends LinearLayout {

    /**
     * Map key whose integer value, when present, becomes the pilot bit field that filters the type
     * choices; its absence also marks parameters as unsupported.
     */
    private static final String PARAM_NEW_DETECTOR_SUPPORT = "NEW_DETECTOR_SUPPORT";
    private static final String PARAM_PILOT_TYPES = "PILOT_TYPES";

    /**
     * Bit field value that, combined with the messaging settings, switches type handling into
     * packed PILOT_TYPES mode in both updateParam and addChanges.
     */
    private static final int DEFAULT_PILOT_BIT_FIELD_VALUE = 1;

    private final UnitLocalization unitLocalizationHelper = UnitLocalization.DBUV;

    private final MainActivity mainActivity;
    private final int pilotIndex;

    /**
     * Tags of controls the user has changed. Incoming values never overwrite these, and addChanges
     * reads only these; the set is emptied only by clearChanges.
     */
    private final HashSet<String> changes = new HashSet<>();
    /**
     * The lists below are filled in row order, but only for visible rows, so a list position is
     * not a fixed row. With HIGH_RES hidden, for example, position 1 is LOW_MAIN.
     */
    private List<CustomEditText> freqEditTexts = new ArrayList<>();
    private List<CustomEditText> targetEditTexts = new ArrayList<>();
    private List<CustomSpinner> typeSpinners = new ArrayList<>();
    private List<TextView> levelTexts = new ArrayList<>();
    /**
     * Empty when backoff is hidden in the UI settings; otherwise it has the same length as the
     * other lists.
     */
    private List<CustomSpinner> backoffTexts = new ArrayList<>();
    /**
     * Last PILOT_TYPES value received; addChanges folds edited types into it when the outgoing map
     * has no PILOT_TYPES yet.
     */
    private Short orgPilotTypes = null;
    private OnValueChangedListener onValueChangedListener;
    private Driver stationDriver = null;
    /**
     * Bit mask used by getTypes to choose which pilot types the spinners offer. It starts from the
     * station default and is replaced by NEW_DETECTOR_SUPPORT when that key arrives.
     */
    private int pilotBitField = DEFAULT_PILOT_BIT_FIELD_VALUE;
    private View root;
    /**
     * False after a relevant map arrives without NEW_DETECTOR_SUPPORT; under partial ACE messaging
     * this forces packed-type mode.
     */
    private boolean parametersSupported = true;
    /**
     * Number of wired rows. It stays 1 in the layout editor, where no rows are wired.
     */
    private int pilotCount = 1;

    public PilotTableView(final Context context) {
        super(context);
        // A context that is not a MainActivity leaves this null, so no station driver is found and
        // the default bit field is 1.
        this.mainActivity = (context instanceof MainActivity) ? (MainActivity) context : null;
        this.pilotIndex = 1;
        setup();
    }

    public PilotTableView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mainActivity = (context instanceof MainActivity) ? (MainActivity) context : null;
        // The pilot index is read from the first attribute of the PilotTableView styleable and
        // defaults to 1; it becomes part of every control tag.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PilotTableView);
        this.pilotIndex = a.getInteger(0, 1);
        a.recycle();
        setup();
    }

    /**
     * Builds the whole table once from the constructor. The station driver must be resolved first
     * because getDefaultBitField depends on it, and the bit field must be set before the type
     * adapter is built.
     */
    private void setup() {
        stationDriver = mainActivity != null ? DriverHelper.STATION.getDriverEnum(mainActivity.getSysConfig()) : null;
        pilotBitField = getDefaultBitField();

        // Inflating with this view as the parent attaches the layout to it, so root finds the same
        // child views as this view does.
        root = inflate(getContext(), R.layout.view_pilots_table_settings, this);

        TextView value_title = root.findViewById(R.id.title_value);
        TextView target_title = root.findViewById(R.id.title_target);

        // Only the column headings change here; the values themselves are converted through
        // unitLocalizationHelper.
        if (Preferences.showDbuvAsDbmv()) {
            value_title.setText("(dBmV)");
            target_title.setText("(dBmV)");
        }

        // One type adapter is shared by all rows. ACE or partial ACE messaging switches the
        // entries to their alternative display text.
        PilotMeasurementTypeAdapter pilotTypeAdapter = createNewPilotTypeAdapter(UISettings.getSettings().usesACEMessaging() || UISettings.getSettings().usesPartialACEMessaging());

        // One backoff adapter is shared by all rows, holding the integers from the backoff array
        // resource.
        PilotBackoffAdapter backoffAdapter = new PilotBackoffAdapter(getContext(), R.layout.spinner_style_selvonix, getResources().getIntArray(R.array.backoff));
        backoffAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix);

        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Row lookups are skipped in the layout editor, so no control is wired there and the lists
        // stay empty.
        if (!isInEditMode()) {
            TableLayout tableLayout = root.findViewById(R.id.table_layout);
            // Table children 2 to 5 are taken as the four pilot rows in this order; children 0 and
            // 1 are not touched here.
            TableRow rowHighMain = (TableRow) tableLayout.getChildAt(2);
            TableRow rowHighRes = (TableRow) tableLayout.getChildAt(3);
            TableRow rowLowMain = (TableRow) tableLayout.getChildAt(4);
            TableRow rowLowRes = (TableRow) tableLayout.getChildAt(5);

            rowHighMain.setVisibility(UISettings.getSettings().getPilotSettings().getHighMain() ? View.VISIBLE : View.GONE);
            rowHighRes.setVisibility(UISettings.getSettings().getPilotSettings().getHighRes() ? View.VISIBLE : View.GONE);
            rowLowMain.setVisibility(UISettings.getSettings().getPilotSettings().getLowMain() ? View.VISIBLE : View.GONE);
            rowLowRes.setVisibility(UISettings.getSettings().getPilotSettings().getLowRes() ? View.VISIBLE : View.GONE);

            // The backoff column and its postfix label only become visible here; they are never
            // hidden again by this code.
            boolean showBackoff = UISettings.getSettings().getPilotSettings().getBackoff();
            if (showBackoff) {
                root.findViewById(R.id.column_pilot_backoff).setVisibility(VISIBLE);
                root.findViewById(R.id.backoff_postfix).setVisibility(VISIBLE);
            }

            CustomEditText highMainFreqEdit = root.findViewById(R.id.high_main_freq_view);
            CustomEditText highMainTargetEdit = root.findViewById(R.id.high_main_target_view);
            CustomSpinner highMainTypeSpinner = root.findViewById(R.id.high_main_type_view);
            TextView highMainLevelText = root.findViewById(R.id.high_main_measured_view);
            CustomSpinner highMainBackoffSpinner = root.findViewById(R.id.high_main_backoff_view);
            // The controls of a hidden row are looked up but never wired, so they get no tag and
            // never match any map key.
            if (rowHighMain.getVisibility() == View.VISIBLE) {
                setUpPilots(highMainFreqEdit, highMainTargetEdit, highMainTypeSpinner, highMainBackoffSpinner, highMainLevelText, "HIGH_MAIN", pilotTypeAdapter, showBackoff ? backoffAdapter : null);
            }

            CustomEditText highResFreqEdit = root.findViewById(R.id.high_res_freq_view);
            CustomEditText highResTargetEdit = root.findViewById(R.id.high_res_target_view);
            CustomSpinner highResTypeSpinner = root.findViewById(R.id.high_res_type_view);
            TextView highResLevelText = root.findViewById(R.id.high_res_measured_view);
            CustomSpinner highResBackoffSpinner = root.findViewById(R.id.high_res_backoff_view);
            if (rowHighRes.getVisibility() == View.VISIBLE) {
                setUpPilots(highResFreqEdit, highResTargetEdit, highResTypeSpinner, highResBackoffSpinner, highResLevelText, "HIGH_RES", pilotTypeAdapter, showBackoff ? backoffAdapter : null);
            }

            CustomEditText lowMainFreqEdit = root.findViewById(R.id.low_main_freq_view);
            CustomEditText lowMainTargetEdit = root.findViewById(R.id.low_main_target_view);
            CustomSpinner lowMainTypeSpinner = root.findViewById(R.id.low_main_type_view);
            TextView lowMainLevelText = root.findViewById(R.id.low_main_measured_view);
            CustomSpinner lowMainBackoffSpinner = root.findViewById(R.id.low_main_backoff_view);
            if (rowLowMain.getVisibility() == View.VISIBLE) {
                setUpPilots(lowMainFreqEdit, lowMainTargetEdit, lowMainTypeSpinner, lowMainBackoffSpinner, lowMainLevelText, "LOW_MAIN", pilotTypeAdapter, showBackoff ? backoffAdapter : null);
            }

            CustomEditText lowResFreqEdit = root.findViewById(R.id.low_res_freq_view);
            CustomEditText lowResTargetEdit = root.findViewById(R.id.low_res_target_view);
            CustomSpinner lowResTypeSpinner = root.findViewById(R.id.low_res_type_view);
            TextView lowResLevelText = root.findViewById(R.id.low_res_measured_view);
            CustomSpinner lowResBackoffSpinner = root.findViewById(R.id.low_res_backoff_view);
            if (rowLowRes.getVisibility() == View.VISIBLE) {
                setUpPilots(lowResFreqEdit, lowResTargetEdit, lowResTypeSpinner, lowResBackoffSpinner, lowResLevelText, "LOW_RES", pilotTypeAdapter, showBackoff ? backoffAdapter : null);
            }

            // The row count comes from the number of wired rows, which getPilotBitPosition uses to
            // choose between the three-row and four-row bit layouts.
            pilotCount = freqEditTexts.size();
        }
    }

    /**
     * Collects the enum entries allowed by the bit field. Bit -2 is always left out, bit -1 is
     * always kept, and any other bit is kept only when it shares a set bit with bitField. With
     * bitField 2, an entry with bit 1 is dropped (1 & 2 = 0) while an entry with bit 2 is kept.
     */
    private ValueIndexedEnum[] getTypes(final int bitField) {
        // Only full ACE messaging uses PilotTypeACE; partial ACE messaging falls through to
        // PilotType.
        if (UISettings.getSettings().usesACEMessaging()) {
            final List<PilotTypeACE> pilotTypeACEList = new ArrayList<>();
            for (final PilotTypeACE e : PilotTypeACE.values()) {
                if (e.getBit() != -2) {
                    if (e.getBit() == -1) {
                        pilotTypeACEList.add(e);
                    } else if ((e.getBit() & bitField) > 0) {
                        pilotTypeACEList.add(e);
                    }
                }
            }
            return pilotTypeACEList.toArray(new ValueIndexedEnum[]{});
        } else {
            final List<PilotType> pilotTypeList = new ArrayList<>();
            for (final PilotType e : PilotType.values()) {
                if (e.getBit() != -2) {
                    if (e.getBit() == -1) {
                        pilotTypeList.add(e);
                    } else if ((e.getBit() & bitField) > 0) {
                        pilotTypeList.add(e);
                    }
                }
            }
            return pilotTypeList.toArray(new ValueIndexedEnum[]{});
        }
    }

    /**
     * Registers one row. Every control starts disabled and is enabled only when a value for it
     * arrives through setValue, setSelection or naParam.
     */
    private void setUpPilots(CustomEditText freqEdit, CustomEditText targetEdit, CustomSpinner typeSpinner, CustomSpinner backoffSpinner, TextView levelText, String pilotName, PilotMeasurementTypeAdapter pilotTypeAdapter, PilotBackoffAdapter backoffAdapter) {
        freqEdit.setEnabled(false);
        targetEdit.setEnabled(false);
        typeSpinner.setEnabled(false);
        backoffSpinner.setEnabled(false);
        levelText.setEnabled(false);

        // Tags must be set before the listeners are attached, because addChange reports the tag of
        // the control that fired.
        setTags(freqEdit, targetEdit, typeSpinner, levelText, backoffSpinner, pilotIndex, pilotName);
        freqEditTexts.add(freqEdit);
        targetEditTexts.add(targetEdit);
        typeSpinners.add(typeSpinner);
        levelTexts.add(levelText);
        typeSpinner.setAdapter(pilotTypeAdapter);


        // A null adapter means backoff is hidden. The spinner is then kept out of backoffTexts,
        // although it still gets its tag and a listener.
        if (backoffAdapter != null) {
            backoffSpinner.setAdapter(backoffAdapter);
            backoffTexts.add(backoffSpinner);
            backoffSpinner.setVisibility(VISIBLE);
        }
        setListeners(freqEdit, targetEdit, typeSpinner, backoffSpinner);
    }

    private void setListeners(CustomEditText freqEdit, CustomEditText targetEdit, CustomSpinner typeSpinner, CustomSpinner backoffSpinner) {
        freqEdit.showDoneKey();
        freqEdit.setOnDoneListener(onDoneListener);
        targetEdit.showDoneKey();
        targetEdit.setOnDoneListener(onDoneListener);
        typeSpinner.setOnItemSelectedExListener(onItemSelectedListener);
        backoffSpinner.setOnItemSelectedExListener(onItemSelectedListener);
    }

    /**
     * Each control gets a tag such as PILOT_1_HIGH_MAIN_FREQ; the suffix after the last underscore
     * later selects how a value is parsed or formatted.
     */
    private void setTags(CustomEditText freqEdit, CustomEditText targetEdit, CustomSpinner typeSpinner, TextView levelText, CustomSpinner backoffSpinner, int pilotIndex, String pilotName) {
        freqEdit.setTag(getParamName(pilotIndex, pilotName, "FREQ"));
        targetEdit.setTag(getParamName(pilotIndex, pilotName, "TARGET"));
        typeSpinner.setTag(getParamName(pilotIndex, pilotName, "TYPE"));
        levelText.setTag(getParamName(pilotIndex, pilotName, "MEAS"));
        backoffSpinner.setTag(getParamName(pilotIndex, pilotName, "BOFF"));
    }

    private String getParamName(int pilotIndex, String pilotName, String paramName) {
        return "PILOT_" + pilotIndex + "_" + pilotName + "_" + paramName;
    }

    /**
     * Copies frequency, type and target by list position from another table and marks them all
     * changed. It expects the other table to have at least as many wired rows; backoff is not
     * copied.
     */
    public void setSettings(PilotTableView pilotTableView) {
        for (int i = 0; i < freqEditTexts.size(); i++) {
            freqEditTexts.get(i).setText(pilotTableView.freqEditTexts.get(i).getText());
            addChange(freqEditTexts.get(i));
            typeSpinners.get(i).setSelectionEx(pilotTableView.typeSpinners.get(i).getSelectedItemPosition(), true);
            addChange(typeSpinners.get(i));
            targetEditTexts.get(i).setText(pilotTableView.targetEditTexts.get(i).getText());
            addChange(targetEditTexts.get(i));
        }
    }

    /**
     * Copies each measured level text into its target field and marks it changed. The measured
     * text may read "N/A" and is copied as it is.
     */
    public void setCurLevelAsTarget(boolean allPilots) {
        if (allPilots) {
            for (int i = 0; i < targetEditTexts.size(); i++) {
                targetEditTexts.get(i).setText(levelTexts.get(i).getText());
                addChange(targetEditTexts.get(i));
            }
        } else {
            // Without allPilots, only list positions 1 and 3 are copied, which are the second and
            // fourth visible rows. A position that does not exist is skipped by catching the index
            // exception.
            try {
                EditText edit = targetEditTexts.get(1);
                if (edit != null) {
                    edit.setText(levelTexts.get(1).getText());
                    addChange(edit);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }

            try {
                EditText edit = targetEditTexts.get(3);
                if (edit != null) {
                    edit.setText(levelTexts.get(3).getText());
                    addChange(edit);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Fills every wired row from the map, keyed by control tag. When naLevels is set, the measured
     * column shows N/A instead of map values.
     */
    public void setPilotValues(final Map<String, Object> map, final boolean naLevels) {

        // Must run before the loop because updateParam reads pilotBitField and parametersSupported
        // to decide between per-row and packed types.
        verifyNewDetectorSupport(map);

        for (int i = 0; i < pilotCount; i++) {

            View freqEdit = freqEditTexts.get(i);
            View targetEdit = targetEditTexts.get(i);
            View typeSpinner = typeSpinners.get(i);
            View levelText = levelTexts.get(i);
            View backoffSpinner = null;

            // backoffTexts is empty when backoff is hidden, so this guard keeps the loop within
            // its bounds.
            if (i < backoffTexts.size()) {
                backoffSpinner = backoffTexts.get(i);
            }

            updateParam(freqEdit.getTag(), map);
            updateParam(targetEdit.getTag(), map);
            updateParam(typeSpinner.getTag(), map);
            if (naLevels) {
                naParam(levelText.getTag());
            } else {
                updateParam(levelText.getTag(), map);
            }

            if (backoffSpinner != null) {
                updateParam(backoffSpinner.getTag(), map);
            }
        }
    }

    /**
     * Reacts only to a map that carries type data, either PILOT_TYPES or the first row's TYPE key;
     * any other map leaves the bit field untouched. Otherwise the bit field is taken from
     * NEW_DETECTOR_SUPPORT, or from the station default when that key is missing.
     */
    private void verifyNewDetectorSupport(Map<String, Object> map) {
        String id = typeSpinners.size() > 0 ? (String) typeSpinners.get(0).getTag() : null;

        if (!map.containsKey(PARAM_PILOT_TYPES) && (id == null || !map.containsKey(id))) {
            return;
        }

        int oldValue = pilotBitField;
        Integer newValue = StringUtils.numberValueOf(map.get(PARAM_NEW_DETECTOR_SUPPORT), Integer.class);

        pilotBitField = (newValue != null) ? newValue : getDefaultBitField();
        parametersSupported = (newValue != null);

        // The spinners are rebuilt only when the mask actually changes, so repeated updates keep
        // the current adapters and selections.
        if (oldValue != pilotBitField) {
            updatePilotTypeSpinners();
        }
    }

    /**
     * Gives every type spinner a new adapter built from the current bit field, then reselects the
     * previously chosen enum by its position in the new list.
     */
    private void updatePilotTypeSpinners() {
        PilotMeasurementTypeAdapter adapter = createNewPilotTypeAdapter(UISettings.getSettings().usesACEMessaging() || UISettings.getSettings().usesPartialACEMessaging());
        for (CustomSpinner spinner : typeSpinners) {
            // The selection is read before the adapter is swapped, because setAdapter resets what
            // the spinner shows.
            ValueIndexedEnum enumSelection = spinner.getSelectedItem() instanceof ValueIndexedEnum ? (ValueIndexedEnum) spinner.getSelectedItem() : null;
            spinner.setAdapter(adapter);

            if (enumSelection != null) {
                spinner.setSelectionEx(adapter.getPosition(enumSelection), true);
            }
        }
    }

    /**
     * The result depends on the current pilotBitField, so a new adapter is needed whenever that
     * field changes.
     */
    private PilotMeasurementTypeAdapter createNewPilotTypeAdapter(boolean alternativeDisplayValues) {
        ValueIndexedEnum[] types = getTypes(pilotBitField);
        PilotMeasurementTypeAdapter adapter = new PilotMeasurementTypeAdapter(getContext(), R.layout.spinner_style_selvonix, types, alternativeDisplayValues);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix);
        return adapter;
    }

    /**
     * Spinner adapter for pilot types that can show each entry's display value instead of
     * toString. It keeps its own drop-down layout and inflater so that drop-down rows can use a
     * separate theme.
     */
    private class PilotMeasurementTypeAdapter extends ArrayAdapter<ValueIndexedEnum> {
        private final int resource;
        private final boolean useAlternativeDisplayValues;
        private final LayoutInflater inflater;
        private int dropDownResource;
        private LayoutInflater dropDownInflater;

        PilotMeasurementTypeAdapter(Context context, int resource, ValueIndexedEnum[] array, boolean useAlternativeDisplayValues) {
            super(context, resource, array);
            this.resource = resource;
            this.useAlternativeDisplayValues = useAlternativeDisplayValues;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Reuses convertView when one is given. The layout root must be a TextView, otherwise an
         * IllegalStateException is raised.
         */
        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource, boolean dropDown) {
            final View view;
            final TextView text;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                text = (TextView) view;
            } catch (ClassCastException e) {
                throw new IllegalStateException("PilotMeasurementTypeAdapter requires a text view", e);
            }

            final ValueIndexedEnum item = getItem(position);
            final String itemText;
            // Display values are used only when the adapter was built with alternative values and
            // the item is one of the two pilot enums; any other item falls back to toString.
            if (useAlternativeDisplayValues && (item instanceof PilotType || item instanceof PilotTypeACE)) {
                itemText = item instanceof PilotType ? ((PilotType) item).getDisplayValue() : ((PilotTypeACE) item).getDisplayValue();
            } else {
                itemText = item.toString();
            }
            int divider = itemText.indexOf(":");

            // The spinner itself only shows the part before ':', the drop-down list shows the full text
            if (dropDown || divider == -1) {
                text.setText(itemText);
            } else {
                // For an item text "A:B" the closed spinner shows "A" while the list row shows
                // "A:B"; text without a colon is shown whole in both.
                text.setText(itemText.substring(0, divider));
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(inflater, position, convertView, parent, resource, false);
        }

        /**
         * Stored locally so that getDropDownView passes this layout to createViewFromResource; it
         * stays 0 until set, and createNewPilotTypeAdapter always sets it.
         */
        @Override
        public void setDropDownViewResource(int resource) {
            dropDownResource = resource;
        }

        /**
         * A null theme clears the drop-down inflater, the current theme reuses the main inflater,
         * and any other theme gets an inflater from a wrapped context.
         */
        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            if (theme == null) {
                dropDownInflater = null;
            } else if (theme == inflater.getContext().getTheme()) {
                dropDownInflater = inflater;
            } else {
                final Context context = new ContextThemeWrapper(getContext(), theme);
                dropDownInflater = LayoutInflater.from(context);
            }
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return dropDownInflater == null ? null : dropDownInflater.getContext().getTheme();
        }

        /**
         * Uses the main inflater when no drop-down theme has been set.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(dropDownInflater == null ? inflater : dropDownInflater, position, convertView, parent, dropDownResource, true);
        }
    }

    /**
     * Boxes the int array into Integers so that getPosition and getSelectedItem work on Integer
     * values.
     */
    private class PilotBackoffAdapter extends ArrayAdapter<Integer> {
        PilotBackoffAdapter(Context context, int textViewResourceId, int[] array) {
            super(context, textViewResourceId, ArrayUtils.toObject(array));
        }
    }


    /**
     * Shows N/A in a measured-level text and enables it, unless the user has changed that control
     * or it has focus.
     */
    private void naParam(Object id) {
        String paramId = ObjectConvertUtils.convertInstanceOfObject(id, String.class);
        View view = root.findViewWithTag(paramId);

        if (changes.contains(paramId)) {
            return;
        }

        if (view != null && !view.hasFocus() && view instanceof TextView) {
            ((TextView) view).setText("N/A");
            view.setEnabled(true);
        }
    }

    /**
     * Looks up the map value for one tag. In packed-type mode a TYPE tag ignores its own key and
     * takes its value from the matching bit of PILOT_TYPES instead.
     */
    private void updateParam(Object id, Map<String, Object> map) {
        String paramId = ObjectConvertUtils.convertInstanceOfObject(id, String.class);

        if (paramId == null) {
            return;
        }

        Object value = map.get(paramId);

        // Packed-type mode needs the default bit field 1 together with either non-ACE messaging,
        // or partial ACE messaging without NEW_DETECTOR_SUPPORT.
        if (paramId.endsWith("TYPE") && pilotBitField == DEFAULT_PILOT_BIT_FIELD_VALUE && (!UISettings.getSettings().usesACEMessaging() || (UISettings.getSettings().usesPartialACEMessaging() && !parametersSupported))) {
            Short pilotTypes = StringUtils.numberValueOf(map.get(PARAM_PILOT_TYPES), Short.class);

            if (pilotTypes != null) {
                value = getPilotType(pilotTypes, paramId);
            } else {
                value = null;
            }

            // Remembers the received bit set so that addChanges can fold later edits into it when
            // no PILOT_TYPES is supplied.
            if (pilotTypes != null) {
                orgPilotTypes = pilotTypes;
            }
        }

        if (value != null) {
            updateParam(paramId, value);
        }
    }

    /**
     * Maps one bit of the packed value to a type; a row with no bit position gives null, and
     * nothing is set for it.
     */
    private PilotType getPilotType(Short pilotTypes, String paramId) {
        if (paramId == null) {
            return null;
        }

        int bitPosition = getPilotBitPosition(paramId);

        if (bitPosition == -1) {
            return null;
        }

        // A set bit means Digital and a clear bit means Analog. For pilotTypes 5 (binary 0101),
        // HIGH_MAIN at bit 0 is Digital and HIGH_RES at bit 1 is Analog.
        return (pilotTypes >> bitPosition & 1) > 0 ? PilotType.Digital : PilotType.Analog;
    }

    /**
     * Finds which bit of PILOT_TYPES belongs to a tag's row by testing whether the tag contains
     * the row name.
     */
    private int getPilotBitPosition(final String paramId) {
        // With three wired rows, index 1 uses bits 0 to 2 and index 2 uses bits 4, 5 and 3 for
        // HIGH_MAIN, HIGH_RES and LOW_MAIN. Any other index, and LOW_RES, give -1.
        if (pilotCount == 3) {
            if (pilotIndex == 1) {
                if (paramId.contains("HIGH_MAIN")) {
                    return 0;
                } else if (paramId.contains("HIGH_RES")) {
                    return 1;
                } else if (paramId.contains("LOW_MAIN")) {
                    return 2;
                }
                return -1;
            }
            if (pilotIndex == 2) {
                if (paramId.contains("HIGH_MAIN")) {
                    return 4;
                } else if (paramId.contains("HIGH_RES")) {
                    return 5;
                } else if (paramId.contains("LOW_MAIN")) {
                    return 3;
                }
                return -1;
            }
        } else {
            // With any other row count, the four rows take bits 0 to 3 in table order, whatever
            // the pilot index.
            if (paramId.contains("HIGH_MAIN")) {
                return 0;
            } else if (paramId.contains("HIGH_RES")) {
                return 1;
            } else if (paramId.contains("LOW_MAIN")) {
                return 2;
            } else if (paramId.contains("LOW_RES")) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * Writes one value into the control carrying this tag. Nothing is written when the value is
     * null, no control matches, the user has changed it, or it currently has focus.
     */
    private void updateParam(String paramId, Object object) {
        if (object == null) return;

        View view = root.findViewWithTag(paramId);

        if (changes.contains(paramId)) {
            return;
        }

        if (view != null && !view.hasFocus()) {
            int itemType = -1;
            // The text after the last underscore decides the handling, so PILOT_1_LOW_RES_TARGET
            // gives TARGET. An unknown suffix leaves itemType at -1 and writes nothing.
            String paramIdEnd = paramId.substring(paramId.lastIndexOf("_") + 1, paramId.length());
            switch (paramIdEnd) {
                case "FREQ":
                    itemType = 0;
                    break;
                case "TARGET":
                    itemType = 1;
                    break;
                case "MEAS":
                    itemType = 2;
                    break;
                case "BOFF":
                    itemType = 3;
                    break;
                case "TYPE":
                    itemType = 4;
                    break;
            }

            // Frequency text is shown as received, target and measured values pass through dB unit
            // localization, and backoff and type select a spinner entry.
            switch (itemType) {
                case 0:
                    setValue(view, null, ObjectConvertUtils.convertInstanceOfObject(object, String.class));
                    break;
                case 1:
                case 2:
                    setValue(view, unitLocalizationHelper, ObjectConvertUtils.convertInstanceOfObject(object, String.class));
                    break;
                case 3:
                case 4:
                    setSelection((CustomSpinner) view, object);
                    break;
            }
        }
    }

    /**
     * A measured-level text whose value parses to 0 shows N/A; editable fields show 0 as it is.
     * Any TextView is enabled once it has been written.
     */
    private void setValue(View view, UnitLocalization unitLocalizationHelper, String value) {
        if (view instanceof TextView) {
            // The EditText check limits the zero-means-N/A rule to the read-only measured column.
            if (!(view instanceof EditText) && Double.valueOf(0).equals(StringUtils.numberValueOf(value, Double.class))) {
                ((TextView) view).setText("N/A");
            } else if (unitLocalizationHelper != null) {
                ((TextView) view).setText(unitLocalizationHelper.localize(value, false));
            } else {
                ((TextView) view).setText(value);
            }
            view.setEnabled(true);
        }
    }

    /**
     * With a multiplier, the number is scaled, rounded and cut to a short. If the text does not parse,
     * nothing is returned.
     */
    private Object getValue(View view, UnitLocalization unitLocalizationHelper, Double multiplier) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (unitLocalizationHelper != null) {
                text = unitLocalizationHelper.delocalize(text, false);
            }
            if (multiplier != null) {
                Double n = StringUtils.numberValueOf(text, Double.class);
                if (n != null) {
                    // For example, a frequency text of 100.25 with multiplier 4 gives 401. The
                    // cast keeps only the low 16 bits, so a result above 32767 wraps to a negative
                    // value.
                    return (short) Math.round(n * multiplier);
                }
            }
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // A backoff spinner returns its Integer, scaled to a short when a multiplier is given
            // (3 with multiplier 100 gives 300); a type spinner returns its selected enum.
            if (spinner.getAdapter() instanceof PilotBackoffAdapter) {
                Integer spinnerValue = (Integer) spinner.getSelectedItem();
                if (spinnerValue != null && multiplier != null) {
                    return Double.valueOf(spinnerValue * multiplier).shortValue();
                }
                return spinnerValue;
            } else if (spinner.getAdapter() instanceof PilotMeasurementTypeAdapter) {
                return spinner.getSelectedItem();
            }
        }
        return null;
    }

    /**
     * Selects the entry equal to the value and enables the spinner. Backoff values are converted
     * to Integer first, type values to ValueIndexedEnum.
     */
    private void setSelection(CustomSpinner spinner, Object object) {
        if (spinner.getAdapter() instanceof PilotBackoffAdapter) {
            spinner.setSelectionEx(((PilotBackoffAdapter) spinner.getAdapter()).getPosition(StringUtils.numberValueOf(object, Integer.class)), true);
            spinner.setEnabled(true);
        } else if (spinner.getAdapter() instanceof PilotMeasurementTypeAdapter) {
            ValueIndexedEnum type = ObjectConvertUtils.convertInstanceOfObject(object, ValueIndexedEnum.class);
            spinner.setSelectionEx(((PilotMeasurementTypeAdapter) spinner.getAdapter()).getPosition(type), true);
            spinner.setEnabled(true);
        }
    }

    /**
     * Writes the current value of every changed control into the map, scaled as the tag suffix
     * demands: frequency times 4, target and backoff times 100. It returns true when at least one
     * entry was written, and the change set is left as it is.
     */
    public boolean addChanges(Map<String, Object> map) {
        boolean result = false;
        int changed = 0;
        Object value;
        for (String tag : changes) {
            value = null;
            // A tag with no matching control makes getValue return null, so nothing is written for
            // it.
            View view = findViewWithTag(tag);

            if (tag.endsWith("FREQ")) {
                value = getValue(view, null, 4.0);
            } else if (tag.endsWith("TARGET")) {
                value = getValue(view, unitLocalizationHelper, 100.0);
            } else if (tag.endsWith("BOFF")) {
                value = getValue(view, null, 100.0);
            } else if (tag.endsWith("TYPE")) {
                Object obj = getValue(view, null, null);

                // Same packed-type test as in updateParam, so edited types are sent the same way
                // they were received.
                if (pilotBitField == DEFAULT_PILOT_BIT_FIELD_VALUE && (!UISettings.getSettings().usesACEMessaging() || (UISettings.getSettings().usesPartialACEMessaging() && !parametersSupported))) {
                    // Starting from a PILOT_TYPES value already in the map lets several edited
                    // types build on each other within one call: each one sets or clears only its
                    // own bit. The value in the map must be a Short for this cast.
                    Short pilotTypes = map.get("PILOT_TYPES") != null ? (Short) map.get("PILOT_TYPES") : orgPilotTypes;
                    if (pilotTypes != null) {
                        value = setPilotType(pilotTypes, tag, obj);
                        // The edited type is stored under PILOT_TYPES instead of its own tag;
                        // nothing is written when no packed value is known yet.
                        tag = "PILOT_TYPES";
                    }
                } else {
                    value = obj;
                }
            }

            // Null values, such as unparsable text or a row with no bit position, are skipped and
            // do not count as changes.
            if (value != null) {
                changed++;
                map.put(tag, value);
            }
        }
        if (changed > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns pilotTypes with this row's bit set for Digital or cleared for any other PilotType.
     * For 5 (binary 0101), HIGH_RES to Digital gives 7, and LOW_MAIN to Analog gives 1.
     */
    private Short setPilotType(Short pilotTypes, String paramId, Object value) {
        if (value instanceof PilotType) {
            PilotType type = (PilotType) value;
            int bitPosition = getPilotBitPosition(paramId);

            if (bitPosition == -1) {
                return null;
            }

            int bit = (1 << bitPosition);

            if (PilotType.Digital.equals(type)) {
                return (short) (pilotTypes | bit);
            }

            return (short) (pilotTypes & ~bit);
        }
        return null;
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and null turns off notification.
     */
    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    private void onChanged(String paramId, Object value) {
        if (onValueChangedListener != null) {
            onValueChangedListener.onChanged(paramId, value);
        }
    }

    /**
     * The done key on a frequency or target field records that field as changed.
     */
    private final OnDoneListener onDoneListener = new OnDoneListener() {
        @Override
        public void onDone(EditText view) {
            addChange(view);
        }
    };

    /**
     * Any selection event on a type or backoff spinner records it as changed, including selections
     * made by code through setSelectionEx.
     */
    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            addChange(parent);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Records the view's tag in the change set and reports the edit text or the selected item to
     * the listener. A view without a String tag is ignored.
     */
    private void addChange(final View view) {
        if (view == null) {
            return;
        }
        String id = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
        if (id != null) {
            changes.add(id);
            if (view instanceof EditText) {
                onChanged(id, ((EditText) view).getText().toString());
            } else if (view instanceof Spinner) {
                onChanged(id, ((Spinner) view).getSelectedItem());
            } else {
                onChanged(id, null);
            }
        }
    }

    /**
     * After this, incoming parameter maps may overwrite every control again, and addChanges finds
     * nothing to write.
     */
    public void clearChanges() {
        changes.clear();
    }

    /**
     * Returns 2 for the two named station drivers and 1 for any other, including a null driver
     * when no MainActivity is available.
     */
    private int getDefaultBitField() {
        if (ACDriver.ICON7900.equals(stationDriver)) {
            return 2;
        }
        // Whatever is actually received will override this
        if (ACDriver.AC9400.equals(stationDriver)) {
            return 2;
        }
        return DEFAULT_PILOT_BIT_FIELD_VALUE;
    }

    public interface OnValueChangedListener {
        void onChanged(String paramId, Object value);
    }
}
