/*
 * Button that sends a reset message when clicked. The message is built by the hosting MainActivity
 * from a name given in an XML attribute, and the button registers itself to receive the reply. It
 * disables itself until messageReceived is called with the answer, then re-enables and has the
 * activity parse the reply.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.elements.ElementStatus;

import java.util.Map;

public class ResetCountersButton extends Button implements ResetCountersElement {

    /**
     * Set only when the context is a MainActivity; saveValue and messageReceived dereference it
     * without a check.
     */
    private MainActivity mMainActivity;
    /**
     * Filled only by the attribute-taking constructors; the one-argument constructor leaves it
     * null.
     */
    private String mMessageName;

    public ResetCountersButton(Context context) {
        super(context);
        setup();
    }

    public ResetCountersButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeset(attrs);
        setup();
    }

    public ResetCountersButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributeset(attrs);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            mMainActivity = (MainActivity) getContext();
        }
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });
    }

    /**
     * Only the attributes actually present are visited; index 0 is the first entry of the
     * ResetCountersButton styleable. recycle returns the TypedArray once reading is done.
     */
    private void readAttributeset(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ResetCountersButton);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    mMessageName = a.getString(attr);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    public void saveValue() {
        EMSMessage message = mMainActivity.createMessage(mMessageName);
        mMainActivity.sendMessage(message, this);
        //disable button until the answer is received
        setEnabled(false);
    }

    @Override
    public void sendMessage() {
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // Re-enabled on any reply, before it is parsed, so a reply whose parse result is null
        // still frees the button.
        setEnabled(true);
        Log.d("ACEReader", msg.toString());
        Map<String, Object> message = mMainActivity.parseMessage(msg);
        if (message != null && message.containsKey("STATUS") && message.get("STATUS") instanceof ElementStatus) {
            ElementStatus status = (ElementStatus) message.get("STATUS");
        }
    }
}
