/*
 * Shows the current device flags as a colored, sorted list and acts as a communicating element
 * that requests and receives flag messages. On construction it inflates its layout, wires a
 * FlagAdapter with FlagViewHolder rows and loads the flag definition for the device named by the
 * host MainActivity. sendMessage asks for flags. messageReceived parses the reply into a FlagMap,
 * and setFlagMap turns that into FlagDescription items through the current definition before
 * handing them to the adapter. Row taps are forwarded to one FlagListClickListener.
 */
package com.selvonix.ace8android.view.statusViews.flags;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.parser.FlagDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View for listing flags.
 */
public class FlagsView extends LinearLayout implements CommunicatingElement, FlagAdapter.FlagClickListener {

    private static final Logger logger = LoggerFactory.getLogger(FlagsView.class);
    private RecyclerView flagList;
    private FlagAdapter adapter;
    private FlagDefinition flagDefinition;
    private FlagListClickListener mListener;
    private MainActivity mainActivity;

    public FlagsView(Context context) {
        super(context);
        setup();
    }

    public FlagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FlagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Shared by all constructors; the host activity is captured first because the definition
     * lookup below depends on it.
     */
    private void setup() {
        if(getContext() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getContext();
        }

        inflate(getContext(), R.layout.view_flags, this);
        setOrientation(LinearLayout.VERTICAL);
        flagList = findViewById(R.id.flags_list);

        flagList.addItemDecoration(new DividerItemDecoration(flagList.getContext(), DividerItemDecoration.VERTICAL));
        adapter = new FlagAdapter(R.layout.flag_item) {

            @Override
            AbsFlagViewHolder createViewHolder(View viewItem) {
                return new FlagViewHolder(viewItem);
            }
        };
        flagList.setAdapter(adapter);
        // In the layout editor preview, fixed sample rows of each level replace the device lookup.
        if(isInEditMode()) {
            ArrayList<FlagDescription> flags = new ArrayList<>();
            flags.add(new FlagDescription(FlagDescription.INTERNAL_OK, 1, "Internal OK"));
            flags.add(new FlagDescription(FlagDefinition.FlagType.APPLICATION_ALARM.ordinal(), 2, "Alarm"));
            flags.add(new FlagDescription(FlagDefinition.FlagType.APPLICATION_WARNING.ordinal(), 3, "Warning"));
            flags.add(new FlagDescription(FlagDefinition.FlagType.APPLICATION_NOTIFICATION.ordinal(), 4, "Notification"));
            adapter.updateItems(flags);
        }else {
            String deviceName = this.mainActivity.getDeviceIdentifier();
            setFlagDefinition(TSEMP.getInstance().getFlagDefinitionForDevice(deviceName));
        }
    }

    private ArrayList<FlagDescription> createFlagDescriptionList(FlagParser.FlagMap flagMap) {
        ArrayList<FlagDescription> flagDescriptions = null;
        // Returns null when there are no flags or no usable definition; setFlagMap then shows the
        // no-flags row.
        if(flagMap != null && flagMap.hasFlags() && flagDefinition != null && !flagDefinition.isEmpty()) {
            flagDescriptions = new ArrayList<>();
            // Walks every FlagType and collects each set bit under that type's index, so a type
            // absent from flagTypesSetMap adds nothing.
            for(FlagDefinition.FlagType type : FlagDefinition.FlagType.values()) {
                int typeIndex = type.getIndex();
                Set<Integer> bits = flagMap.flagTypesSetMap.get(typeIndex);
                if(bits != null) {
                    for(Integer bit : bits) {
                        if(bit != null) {
                            String description = flagDefinition.descriptionForFlag(type, bit);
                            // Bits without a description in the definition still appear, labelled
                            // with the generic undefined text.
                            if(description == null) {
                                description = getContext().getString(R.string.flag_undefined);
                            }
                            FlagDescription flagDescription = new FlagDescription(typeIndex, bit, description);
                            // Rows whose text is exactly this string are left out of the list.
                            if(!StringUtils.equals(flagDescription.getFlagText(), "Service terminal connected")) {
                                flagDescriptions.add(flagDescription);
                            }
                        }
                    }
                }
            }
            // Sorts by WarningLevel declaration order, then alphabetically by text; for example,
            // two ERROR rows are ordered by their descriptions.
            Collections.sort(flagDescriptions, new Comparator<FlagDescription>() {
                @Override
                public int compare(FlagDescription o1, FlagDescription o2) {
                    int compare = o1.getWarningLevel().compareTo(o2.getWarningLevel());
                    if(compare == 0) {
                        // Compare strings
                        compare = o1.getFlagText().compareTo(o2.getFlagText());
                    }
                    return compare;
                }
            });
        }
        return flagDescriptions;
    }

    public void setFlagDefinition(FlagDefinition definition) {
        this.flagDefinition = definition;
    }

    public void setFlagMap(FlagParser.FlagMap parsedFlags) {
        if(adapter == null) {
            return;
        }
        List<FlagDescription> descriptions = createFlagDescriptionList(parsedFlags);

        // The list is never left empty: a single INTERNAL_OK row with bit 0 and the no-flags text
        // is shown instead, colored at the OK level.
        if(descriptions == null || descriptions.size() <= 0) {
            descriptions = new ArrayList<>();
            FlagDescription noFlags = new FlagDescription(FlagDescription.INTERNAL_OK, 0, getContext().getString(R.string.no_flags));
            descriptions.add(noFlags);
        }
        adapter.updateItems(descriptions);
    }

    public void setFlagClickListener(FlagListClickListener listener) {
        // This view, not the caller's listener, is registered with the adapter, so taps pass
        // through flagClicked; a null listener detaches both.
        if(listener != null) {
            mListener = listener;
            if(adapter != null) {
                adapter.setFlagClickListener(this);
            }
        }else {
            mListener = null;
            if(adapter != null) {
                adapter.setFlagClickListener(null);
            }
        }
    }

    @Override
    public void flagClicked() {
        if(mListener != null) {
            // The outer listener learns only that the list was tapped, not which flag.
            mListener.listClicked();
        }
    }



    @Override
    public void messageReceived(EMSMessage message) {
        // Messages of other types are ignored.
        if(MessageType.MESSAGE_TYPE_FLAGS.equals(message.getMessageType())) {
            setFlagMap(FlagParser.getParser().parseFlagMessage(message.getPayload()));
        }
    }

    /**
     * Builds a get-flags request tagged with the running application id and passes this view along
     * with it to MainActivity.
     */
    @Override
    public void sendMessage() {
        final EMSMessage message = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FLAGS)
                .withCommand(FlagMessage.EMS_GET_FLAGS)
                .withRunningAppId()
                .build();
        // Nothing is sent when the view is not hosted by MainActivity.
        if(mainActivity != null) {
            mainActivity.sendMessage(message, this);
        }
    }

    public interface FlagListClickListener {
        void listClicked();
    }

    private class FlagViewHolder extends AbsFlagViewHolder {

        FlagViewHolder(View parent) {
            super(parent);
        }

        @Override
        void setData(FlagDescription data) {
            // The flag_item layout root must be a TextView, since the whole item view is cast to
            // one.
            TextView description = (TextView) itemView;
            description.setText(data.getFlagText());
            try {
                // The background comes from the color resource of the flag's warning level; a
                // missing resource falls back to gray.
                description.setBackgroundColor(description.getResources().getColor(data.getWarningLevel().getColor()));
            } catch (Resources.NotFoundException e) {
                description.setBackgroundColor(Color.GRAY);
            }
        }
    }
}
