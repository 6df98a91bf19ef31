/*
 * Button that sends a named request through MainActivity and waits for the reply. A click or
 * sendMessage builds the message from the message_name attribute, sends it with this button as the
 * reply target and disables the button. messageReceived re-enables it and shows any ElementStatus
 * found under the STATUS key as a short toast.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.elements.ElementStatus;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustmentButton extends AppCompatButton implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(AdjustmentButton.class);

    /**
     * Set from the context in setup; stays null when the context is not a MainActivity.
     */
    protected MainActivity mMainActivity;
    /**
     * Only the constructors that take an AttributeSet fill this; the one-argument constructor
     * leaves it null.
     */
    protected String mMessageName;

    public AdjustmentButton(Context context) {
        super(context);
        setup();
    }

    public AdjustmentButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public AdjustmentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributeSet(attrs);
        setup();
    }

    protected void setup() {
        if (getContext() instanceof MainActivity)
            mMainActivity = (MainActivity) getContext();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValue();
            }
        });
    }

    /**
     * Only message_name is recognised and other attributes are skipped. The TypedArray is recycled
     * after the loop, so it must not be used afterwards.
     */
    protected void readAttributeSet(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustmentButton);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.AdjustmentButton_message_name:
                    mMessageName = a.getString(attr);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
    }

    public void saveValue() {
        EMSMessage message = mMainActivity.createMessage(mMessageName);

        mMainActivity.sendMessage(message, this);
        // Stays disabled until the reply arrives in messageReceived, so repeated clicks cannot
        // send overlapping requests.
        this.setEnabled(false);
    }

    @Override
    public void messageReceived(EMSMessage emsMessage) {
        // Re-enabled before parsing, so the button recovers whatever the reply contains.
        this.setEnabled(true);
        logger.debug(emsMessage.toString());
        Map<String, Object> parsedMessage = mMainActivity.parseMessage(emsMessage);
        // A STATUS entry of any other type is ignored and no toast is shown.
        if(parsedMessage.containsKey("STATUS")) {
            if(parsedMessage.get("STATUS") instanceof ElementStatus) {
                ElementStatus elementStatus = (ElementStatus) parsedMessage.get("STATUS");
                Toast.makeText(getContext(), elementStatus.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same steps as saveValue, for callers that trigger the request without a click.
     */
    @Override
    public void sendMessage() {
        EMSMessage message = mMainActivity.createMessage(mMessageName);
        mMainActivity.sendMessage(message, AdjustmentButton.this);
        AdjustmentButton.this.setEnabled(false);
    }
}
