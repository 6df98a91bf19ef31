/*
 * A compound row that shows a title next to the status text of selected device flags, colored by
 * warning level. Layout attributes give the flag numbers, the title, and an optional prefix to
 * strip from the description. Each sendMessage call reads the flag map from MainActivity, asks
 * FlagHelper for the warning level and description, and shows either the trimmed, capitalized
 * description with its level or "OK" with the OK level. Until the first refresh that finds a flag
 * map, the row shows "-" with no warning level.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

import org.apache.commons.lang3.StringUtils;

public class FlagPropertyView extends LinearLayout implements CommunicatingElement {

    private MainActivity mainActivity;
    private TextView textView;
    private TextView titleView;
    private int[] flagsToCheck;
    private String title;
    private String prefixToRemove;

    public FlagPropertyView(Context context) {
        super(context);
        setup();
    }

    public FlagPropertyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before setup, because setup writes the title into the inflated
        // view. The single-argument constructor skips this step, so its title stays null.
        readAttributeset(attrs);
        setup();
    }

    public FlagPropertyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    public FlagPropertyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeset(attrs);
        setup();
    }

    private void readAttributeset(AttributeSet attributeSet) {
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.FlagPropertyView);
        int attrCount = a.getIndexCount();
        for (int i=0; i<attrCount; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.FlagPropertyView_flags_to_check) {
                parseFlagsToCheck(a.getString(attr));
            }
            else if (attr == R.styleable.FlagPropertyView_title) {
                title = a.getString(attr);
            }
            else if (attr == R.styleable.FlagPropertyView_prefix_to_remove) {
                prefixToRemove = a.getString(attr);
            }
        }
        a.recycle();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        // Inflates the row layout into this view; the two TextViews below exist only after this
        // call.
        View.inflate(getContext(), R.layout.view_flag_property, this);

        titleView =  findViewById(R.id.title_textview);
        textView = findViewById(R.id.value_textview);

        titleView.setText(title);
        textView.setText("-");

        setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
    }

    public void setWarningLevel(WarningLevel warningLevel){
        FlagHelper.setWarningLevel(this, warningLevel);
    }

    private void parseFlagsToCheck(String flags) {
        int[] flagsToCheck = FlagHelper.parseFlagsToCheck(flags);
        // When FlagHelper returns null the previous flag list is kept, which stays null if no
        // other list was set.
        if (flagsToCheck != null) {
            this.setFlagsToCheck(flagsToCheck);
        }
    }

    public void setFlagsToCheck(int[] flags) {
        this.flagsToCheck = flags;
    }

    private void refreshValue() {
        // With no activity or no flag map yet, the view keeps its last text and color instead of
        // resetting.
        if (mainActivity != null) {
            FlagParser.FlagMap flagMap = mainActivity.getFlagMap();
            if (flagMap != null) {
                Pair<WarningLevel, String> pair = FlagHelper.getWarningLevelAndFlagDecscription(flagMap, flagsToCheck, mainActivity.getDeviceIdentifier());
                // An empty description is treated the same as null and shows "OK".
                if (pair.second != null && !pair.second.isEmpty()) {
                    String value = pair.second;
                    if (prefixToRemove != null) {
                        // removeStart only strips the prefix when the description begins with it,
                        // but trim and capitalize always apply. For example, prefix "Modem" turns
                        // "Modem link down" into " link down", then "Link down".
                        value = StringUtils.capitalize(StringUtils.removeStart(pair.second, prefixToRemove).trim());
                    }

                    textView.setText(value);
                    setWarningLevel(pair.first);
                }
                else {
                    textView.setText("OK");
                    setWarningLevel(WarningLevel.OK);
                }
            }
        }
    }

    @Override
    public void sendMessage() {
        // Each communication cycle only refreshes from the activity's cached flag map; incoming
        // messages are ignored.
        refreshValue();
    }

    @Override
    public void messageReceived(EMSMessage message) {
    }
}
