/*
 * Shows a state read from the device. sendMessage requests messageName, and the response goes to a
 * separate receiver instead of messageReceived. That receiver reads the "value" field, optionally
 * passes it through a StateValueConverter, and calls setState. The activity comes from the context
 * at construction. If the context only wraps the activity, it is found on the first sendMessage by
 * walking the ContextWrapper chain.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

/**
 * View that requests its state with the message named in XML (message_name)
 * and updates the state from the 'value' field of the response.
 */
public class CommStateView extends StateView implements CommunicatingElement {

    /**
     * Stays null when the view's context only wraps the activity; sendMessage resolves it later.
     */
    private MainActivity mainActivity;

    private String messageName;
    private StateValueConverter stateValueConverter;

    /**
     * Maps the raw value string from a response to the state name given to setState; with no
     * converter the raw value is used.
     */
    public interface StateValueConverter {
        String convertValueToState(String value);
    }


    /**
     * Registered as receiver by sendMessage, which sets mainActivity before the request goes out,
     * so parseMessage has an activity.
     */
    private MessageReceiver getMessageReceiver = new MessageReceiver() {
        @Override
        public void messageReceived(EMSMessage message) {
            if(!MessageHelper.isMessageOk(message)){
                return;
            }
            final Map<String, Object> dict = mainActivity.parseMessage(message);
            if (dict == null) return;
            final String value = (String) dict.get("value");
            if (value != null) {
                final String state = stateValueConverter != null ? stateValueConverter.convertValueToState(value) : value;
                setState(state);
            }
        }
    };

    public CommStateView(Context context) {
        super(context);
        if(context instanceof MainActivity){
            mainActivity = (MainActivity)context;
        }
    }

    public CommStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(context instanceof MainActivity){
            mainActivity = (MainActivity)context;
        }
        readAttributes(attrs);
    }

    public CommStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(context instanceof MainActivity){
            mainActivity = (MainActivity)context;
        }
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CommStateView);
        final int attributeCount = a.getIndexCount();
        int value;

        for (int i = 0; i < attributeCount; i++) {
            value = a.getIndex(i);
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (value) {
                case R.styleable.CommStateView_message_name:
                    messageName = a.getString(value);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    public void sendMessage() {
        if(messageName != null) {
            // Needed when the view was built with a wrapping context.
            if (mainActivity == null) {
                mainActivity = findMainActivity(getContext());
            }
            final EMSMessage mess = mainActivity.createMessage(messageName);
            if (mess != null) {
                // Responses go to getMessageReceiver, not to this view's messageReceived.
                mainActivity.sendMessage(mess, getMessageReceiver);
            }
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Responses are handled by getMessageReceiver
    }

    /**
     * Protected so subclasses can install a converter; it applies to responses handled after it is
     * set.
     */
    protected void setValueConverter(StateValueConverter converter){
        stateValueConverter = converter;
    }

    /**
     * Checks each wrapper, then steps to its base context. An Activity is itself a ContextWrapper,
     * so it is found. The walk returns null once it reaches a context that is not a wrapper.
     */
    private static MainActivity findMainActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof MainActivity) {
                return (MainActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


}
