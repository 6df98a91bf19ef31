/*
 * Shows one alarm log row by inflating view_alarm_log_entry and binding the id, date/time,
 * parameter, alarm, state, info and an optional reset count. Each setter stores its value in a
 * field and writes it to its TextView once the views are bound. A visual state sets the background
 * colour of the info text. Tapping the info text shows or hides the details container, and tapping
 * the details container hides it.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.view.WarningLevel;

public class AlarmLogEntryView extends LinearLayout {

    private View root;

    /**
     * Set only when the context is a MainActivity; otherwise it stays null.
     */
    private MainActivity mainActivity;

    private TextView entryId;
    private TextView entryDateTime;
    private TextView entryParameter;
    private TextView entryAlarm;
    private TextView entryState;
    private TextView entryInfo;
    private TextView entryResetCount;

    private View entryResetContainer;
    private View entryDetailsContainer;

    /**
     * Stored values that setupViews writes into the views; the empty defaults show blank text
     * until a setter runs.
     */
    private String id = "";
    private String dateTime = "";
    /**
     * No shown code sets showReset to true, so setupViews hides the reset container and only
     * setResetCount makes it visible.
     */
    private boolean showReset = false;
    private String resetCount = "";
    private String parameter = "";
    private String alarm = "";
    private String state = "";
    private String info = "";

    private enum EntryVisualState
    {
        OK,
        Warning,
        Alarm,
        Notification,
        Unknown
    }

    /**
     * Starts as Unknown, so the first refresh uses the NO_WARNING_LEVEL colour.
     */
    private EntryVisualState entryVisualSate = EntryVisualState.Unknown;

    public AlarmLogEntryView(Context context) {
        super(context);
        setup();
    }

    public AlarmLogEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AlarmLogEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        // The instanceof check avoids a ClassCastException when the view is created with a context
        // that is not a MainActivity.
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        // With this as the root, the layout's children are attached to this LinearLayout, and the
        // view returned is this view itself.
        root = View.inflate(getContext(), R.layout.view_alarm_log_entry, this);

        setupViews(root);
    }

    private void setupViews(View root) {
        entryId = (TextView)root.findViewById(R.id.log_entry_id);
        entryInfo = (TextView)root.findViewById(R.id.log_entry_info);
        entryDateTime = (TextView)root.findViewById(R.id.log_entry_date_time);
        entryResetCount = (TextView)root.findViewById(R.id.log_entry_reset);
        entryResetContainer = root.findViewById((R.id.log_entry_container_reset));
        entryParameter = (TextView)root.findViewById(R.id.log_entry_parameter);
        entryAlarm = (TextView)root.findViewById(R.id.log_entry_alarm);
        entryState = (TextView)root.findViewById(R.id.log_entry_state);
        entryDetailsContainer = root.findViewById(R.id.log_entry_details_container);

        // Writes the stored values into the newly found views; during construction these are still
        // the defaults.
        entryInfo.setText(info);
        entryId.setText(id);
        entryAlarm.setText(alarm);
        entryState.setText(state);
        entryParameter.setText(parameter);
        entryDateTime.setText(dateTime);
        if(showReset) {
            entryResetContainer.setVisibility(View.VISIBLE);
            entryResetCount.setText(resetCount);
        }
        else
            entryResetContainer.setVisibility(View.GONE);

        // A tap on the info text toggles the details container, while a tap on the container
        // itself can only hide it.
        entryInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDetailsContainerVisibility();
            }
        });

        entryDetailsContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(entryDetailsContainer.getVisibility() == View.VISIBLE)
                    entryDetailsContainer.setVisibility(View.GONE);
            }
        });

        refreshEntryVisualState();
    }

    /**
     * Takes a String, so it overloads View.setId(int) rather than overriding it and leaves the
     * view's own id unchanged.
     */
    public void setId(String id){
        this.id = id;
        if(entryId != null) {
            entryId.setText(id);
        }
    }

    public void setDateTime(String dateTime){
        this.dateTime = dateTime;
        if(entryDateTime != null) {
            entryDateTime.setText(dateTime);
        }
    }

    public void setParameter(String parameter){
        this.parameter = parameter;
        if(entryParameter != null) {
            entryParameter.setText(parameter);
        }
    }

    public void setAlarm(String alarm){
        this.alarm = alarm;
        if(entryAlarm != null) {
            entryAlarm.setText(alarm);
        }
    }

    public void setState(String state){
        this.state = state;
        if(entryState != null) {
            entryState.setText(state);
        }
    }

    public void setInfo(String info){
        this.info = info;
        if(entryInfo != null) {
            entryInfo.setText(info);
        }
    }

    /**
     * Makes the reset container visible whatever showReset holds, then shows the count.
     */
    public void setResetCount(String resetCount){
        this.resetCount = resetCount;
        if(entryResetContainer != null && entryResetCount != null){
            if(entryResetContainer.getVisibility() != View.VISIBLE){
                entryResetContainer.setVisibility(VISIBLE);
            }
            entryResetCount.setText(this.resetCount);
        }
    }

    /**
     * Each state setter stores its state and recolours the row at once.
     */
    public void clearVisualState()
    {
        entryVisualSate = EntryVisualState.Unknown;
        refreshEntryVisualState();
    }

    public void setAlarmState()
    {
        entryVisualSate = EntryVisualState.Alarm;
        refreshEntryVisualState();
    }

    public void setWarningState()
    {
        entryVisualSate = EntryVisualState.Warning;
        refreshEntryVisualState();
    }

    public void setNotificationState()
    {
        entryVisualSate = EntryVisualState.Notification;
        refreshEntryVisualState();
    }

    public void setOkState()
    {
        entryVisualSate = EntryVisualState.OK;
        refreshEntryVisualState();
    }

    /**
     * GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE.
     */
    private void setDetailsContainerVisibility(){
        if(entryDetailsContainer.getVisibility() == View.GONE)
            entryDetailsContainer.setVisibility(View.VISIBLE);
        else
            entryDetailsContainer.setVisibility(View.GONE);
    }

    private void refreshEntryVisualState()
    {
        // Zero acts as "no colour"; if a level resolves to 0 (fully transparent), the existing
        // background is left unchanged.
        int color = 0;
        // Each visual state maps to the colour resource of the matching WarningLevel, and Alarm
        // maps to ERROR.
        switch (entryVisualSate)
        {
            case Alarm:
                color = getResources().getColor(WarningLevel.ERROR.getColor());
                break;
            case Warning:
                color = getResources().getColor(WarningLevel.WARNING.getColor());
                break;
            case Notification:
                color = getResources().getColor(WarningLevel.NOTIFICATION.getColor());
                break;
            case OK:
                color = getResources().getColor(WarningLevel.OK.getColor());
                break;
            case Unknown:
                color = getResources().getColor(WarningLevel.NO_WARNING_LEVEL.getColor());
                break;
        }

        // The null check covers a refresh before setupViews has bound entryInfo.
        if(entryInfo != null && color != 0)
            entryInfo.setBackgroundColor(color);
    }
}
