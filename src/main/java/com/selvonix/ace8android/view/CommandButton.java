/*
 * Button that fires a single named command through MainActivity. A click calls saveValue, which
 * builds the message from the message_name attribute, sends it with this button as the reply
 * target and disables the button until messageReceived re-enables it. The reply's contents are not
 * inspected.
 */
package com.selvonix.ace8android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommandElement;
import com.selvonix.tsemp.message.EMSMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandButton extends AppCompatButton implements CommandElement {

    private static final Logger logger = LoggerFactory.getLogger(CommandButton.class);

    /**
     * Null unless the context is a MainActivity; saveValue calls it directly.
     */
    private MainActivity mainActivity;
    /**
     * Filled only by the constructors that read an AttributeSet.
     */
    private String messageName;

    public CommandButton(Context context) {
        super(context);
        setup();
    }

    public CommandButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public CommandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributeSet(attrs);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity)
            mainActivity = (MainActivity) getContext();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValue();
            }
        });
    }

    /**
     * Scans only the attributes actually present and keeps message_name; the TypedArray is
     * recycled once done.
     */
    private void readAttributeSet(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CommandButton);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CommandButton_message_name:
                    messageName = a.getString(attr);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
    }

    @Override
    public void saveValue() {
        EMSMessage message = mainActivity.createMessage(messageName);
        mainActivity.sendMessage(message, this);
        // Stays disabled until a reply comes back through messageReceived, so a second click
        // cannot send meanwhile.
        this.setEnabled(false);
    }

    @Override
    public void messageReceived(EMSMessage emsMessage) {
        this.setEnabled(true);
    }
}
