/*
 * Keeps one shared bitmask per message name, reads it from the console and writes it back once
 * every registered listener has reported. createInstace must run for a name before getInstance
 * returns anything but null. sendMessage requests the current value, and messageReceived stores it
 * and notifies listeners unless a local change is pending. Each setBit call counts toward the
 * number of listeners. When the count is reached, saveValues sends the mask under the name plus
 * "_save", and the reply with the matching app id clears the changed state.
 */
package com.selvonix.ace8android.intergration;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommonValues implements CommunicatingElement{

    /**
     * Keyed by message name; a second createInstace for the same name replaces the earlier
     * instance.
     */
    private static final Map<String, CommonValues> instanceList = new HashMap<>();

    private MainActivity mainActivity;
    private String messageName;
    private ArrayList<CommonValueListener> listeners = new ArrayList<>();
    /**
     * Counts setBit calls since the last save round; the round ends when it equals the listener
     * count.
     */
    private int saveCount = 0;
    /**
     * While true, received values do not overwrite outputBits.
     */
    private boolean valueChanged = false;
    /**
     * App id of the outstanding save message, or -1 when none is pending.
     */
    private int saveAppId = -1;

    private Short outputBits = null;

    /**
     * Value last received from the console; saveValues compares against it to decide whether to
     * send.
     */
    private Short lastOutputBits = null;

    private CommonValues(MainActivity mainActivity, String messageName){
        this.mainActivity = mainActivity;
        this.messageName = messageName;
    }

    public static CommonValues getInstance(String messageName){
        return instanceList.get(messageName);
    }

    public static void createInstace(MainActivity activity, String messageName){
        instanceList.put(messageName, new CommonValues(activity, messageName));
    }

    public void setOutputBits(Short sh){
        outputBits = sh;
    }

    /**
     * Does nothing until a value has been set or received, since outputBits starts null.
     */
    public void enableBit(Short b){
        if(outputBits == null){
            return;
        }
        short value = outputBits;
        value = (short)(value | b);
        if(value != outputBits) {
            outputBits = value;
        }
    }

    public void disableBit(Short b){
        if(outputBits == null){
            return;
        }
        short value = outputBits;
        // Clears the given bits; a bit that is already clear stays clear, e.g. 0b0100 & ~0b0110 gives
        // 0b0000.
        value = (short)(value & ~b);
        if(value != outputBits) {
            outputBits = value;
        }
    }

    public void setBit(Short b, boolean value){
        // Set before the null check, so even a call made before any value arrives blocks later
        // received values.
        valueChanged = true;
        if(outputBits == null){
            return;
        }
        if(b != null) {
            short bits = outputBits;
            if(value){
                bits = (short)(bits | b);
            } else {
                bits = (short)(bits & ~b);
            }
            if(bits != outputBits) {
                outputBits = bits;
            }
        }
        // Counted even when b is null or the bits are unchanged; e.g. with 3 listeners, the third
        // call resets the count and saves.
        saveCount++;
        if(listeners.size() != 0 && saveCount == listeners.size()) {
            saveCount = 0;
            saveValues();
        }
    }

    public Short getOutputBits() {
        return outputBits;
    }

    /**
     * Sends a message to the console
     */
    public void sendMessage() {
        if(mainActivity != null) {
            EMSMessage message = mainActivity.createMessage(messageName);
            mainActivity.sendMessage(message, this);
        }
    }

    /**
     * Processes the response message to this view
     * Should contain all business logic
     *
     * @param message EMSMessage containing the response
     */
    public void messageReceived(EMSMessage message) {
        // A reply to our own save clears the changed flags instead of updating the value.
        if(message.getAppId() == saveAppId) {
            valueChanged = false;
            resetChanged();
            saveAppId = -1;
        } else {
            if (MessageHelper.isMessageOk(message) && !valueChanged) {
                Map<String, ?> response = mainActivity.parseMessage(message);
                // Reads the "value" entry as text and parses it as a short.
                short val = Short.valueOf(response.get("value").toString());
                outputBits = val;
                lastOutputBits = val;
                fire(outputBits);
            }
        }
    }

    public void saveValues(){
        boolean reset = false;
        // Sends only when both values exist and differ, e.g. 0b0101 received and 0b0111 now held.
        if(outputBits != null && lastOutputBits != null && !outputBits.equals(lastOutputBits)) {
            Map<String, Object> saveMap = new HashMap<>();
            saveMap.put("data", outputBits);
            EMSMessage message = mainActivity.createMessage(messageName + "_save", saveMap);
            saveAppId = message.getAppId();
            mainActivity.sendMessage(message, this);
            reset = true;
        }
        if(reset)
            resetChanged();
    }

    public void resetChanged(){
        valueChanged = false;
        // Only listeners that also implement ValueChange get reset.
        for(CommonValueListener listener : listeners){
            if(listener instanceof ValueChange) {
                ((ValueChange) listener).resetChanged();
            }
        }
    }

    public void addListener(CommonValueListener l){
        listeners.add(l);
    }

    private void fire(Short value){
        for(CommonValueListener l : listeners){
            l.CommonValueChanged(value);
        }
    }

    public interface CommonValueListener{
        void CommonValueChanged(Short value);
    }

}
