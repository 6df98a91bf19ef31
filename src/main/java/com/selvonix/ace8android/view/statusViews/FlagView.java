/*
 * A text view whose background color shows the warning level of a configured set of device flags.
 * A comma-separated attribute is split while attributes are read and converted to flag numbers in
 * setup. Each sendMessage call asks FlagHelper for the level and description from the MainActivity
 * flag map, then shows them. In the layout editor it shows a sample "Warning" state instead.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

public class FlagView extends AppCompatTextView implements CommunicatingElement {
    protected MainActivity mainActivity;

    /**
     * Only sendMessage updates this field; setWarningLevel changes the color without storing the
     * level.
     */
    protected WarningLevel warningLevel;

    protected String stringValue;
    protected String [] flagsToCheckStrings =null;
    protected int [] flagsToCheck = null;

    public FlagView(Context context) {
        super(context);
        setup();
    }

    public FlagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributeset(attrs);
        setup();
    }

    public FlagView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    protected void setup() {
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }
        setWarningLevel(WarningLevel.NO_WARNING_LEVEL);

        if (isInEditMode()) {
            setText("Warning");
            setWarningLevel(WarningLevel.WARNING);
        }

        // The conversion runs in setup because readAttributeset has already filled
        // flagsToCheckStrings by then. The single-argument constructor leaves flagsToCheck null,
        // so sendMessage does nothing.
        if (!isInEditMode() && flagsToCheckStrings != null){
            convertToIntArray(flagsToCheckStrings);
        }
    }

    protected void readAttributeset(AttributeSet attributeSet){
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.FlagView);
        int attrCount = a.getIndexCount();
        for (int i = 0; i<attrCount;i++ ){
            int attr = a.getIndex(i);
            if( attr == R.styleable.FlagView_flags_to_check_text) {
                String tempString = a.getString(attr);
                this.flagsToCheckStrings = ((tempString != null) ? tempString.split(",") : null);
            }
        }
        a.recycle();
    }

    protected void convertToIntArray( String[] stringArray){
        // Entries that are not integers become -1 instead of failing. Spaces are not trimmed, so
        // "3, x,7" gives [3, -1, 7], because " x" fails to parse.
        flagsToCheck = new int[stringArray.length];
        int i = 0;
        for (String stString: stringArray)
        {
            try {
                flagsToCheck[i] = Integer.parseInt(stString);
            } catch (Exception e)
            {
                flagsToCheck[i] = -1;
            }
            i++;
        }
    }

    public void setWarningLevel(WarningLevel warningLevel){
        // WarningLevel supplies a color resource id, which is resolved against this view's
        // resources.
        setBackgroundColor(getResources().getColor(warningLevel.getColor()));
    }

    @Override
    public void sendMessage() {
        FlagParser.FlagMap flagMap = mainActivity.getFlagMap();
        if(flagMap != null && flagsToCheck != null){
            Pair<WarningLevel, String> pair = FlagHelper.getWarningLevelAndFlagDecscription(flagMap, flagsToCheck, mainActivity.getDeviceIdentifier() );
            // A null description keeps the previous text, but the warning level and color are
            // always replaced.
            if(pair.second != null) {
                stringValue = pair.second;
                setText(stringValue);
            }
            warningLevel = pair.first;
            setWarningLevel(warningLevel);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {

    }


}
