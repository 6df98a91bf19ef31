/*
 * Runs an automatic alignment sequence by messaging and reports its result. A forward-path run
 * request is chosen from the system configuration and a driver check. When the reply carries
 * CTM_ACX_OK, a 30-second countdown polls the matching status message every 2 seconds. Status
 * replies are matched by appId and stored in a two-slot array, slot 0 for forward and slot 1 for
 * return. A forward OK chains into the return-path request when that path is enabled. Listeners
 * receive the running state as "isRunning" property changes, and the final outcome appears as a
 * toast coloured by warning level.
 */
package com.selvonix.ace8android.view.statusViews.helpers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.elements.ElementStatus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class ButtonSimulator implements CommunicatingElement {
    private MainActivity mMainActivity = null;
    private AlignmentMessage alignmentMessage = null;
    /**
     * Holds the appId of the status request still awaiting a reply; null means none is pending, so
     * the next tick sends one, and every stop clears it.
     */
    private Integer statusAppId = null;
    /**
     * Slot 0 holds the forward result and slot 1 the return result, indexed by
     * AlignmentMessage.getIndex; each run starts from a fresh pair of UNDEFINED.
     */
    private AlignmentStatus[] statusList = {AlignmentStatus.UNDEFINED, AlignmentStatus.UNDEFINED};
    private boolean isRunning = false;
    private boolean runReturnPath = true;
    private boolean runForwardPath = true;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Set true only when a start reply is accepted; before that a timeout message stops the run,
     * afterwards it only frees the poll slot.
     */
    private boolean startSuccess = false;

    /**
     * 30000 ms with a 2000 ms interval gives about 15 ticks; a tick sends nothing while a status
     * request is pending, so a slow reply skips ticks rather than stacking requests.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(30000L, 2000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (statusAppId == null) {
                requestStatus();
            }
        }

        @Override
        public void onFinish() {
            // On expiry, a slot still RUNNING, UNDEFINED or NEVER_RUN becomes TIMEOUT, and a final
            // result already stored is kept; alignmentMessage is set here because the timer only
            // starts once it is non-null.
            if (statusList[alignmentMessage.getIndex()].equals(AlignmentStatus.RUNNING) || statusList[alignmentMessage.getIndex()].equals(AlignmentStatus.UNDEFINED) || statusList[alignmentMessage.getIndex()].equals(AlignmentStatus.NEVER_RUN)) {
                statusList[alignmentMessage.getIndex()] = AlignmentStatus.TIMEOUT;
            }
            setIsRunning(false);
            report();
        }
    };

    public ButtonSimulator(MainActivity context) {
        super();
        mMainActivity = context;
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // A timeout frees the pending poll but does not return, so parsing below still runs on the
        // message.
        if (MessageHelper.isTimeout(message)) {
            statusAppId = null;
            if (!startSuccess) {
                countDownTimer.cancel();
                setIsRunning(false);
            }
        } else if (!MessageHelper.isMessageOk(message)) {
            countDownTimer.cancel();
            setIsRunning(false);
            return;
        }

        Map<String, Object> parsedMessage = mMainActivity.parseMessage(message);

        boolean startAccepted = false;
        //An ElementStatus answers the alignment start request
        if (parsedMessage.containsKey("STATUS") && parsedMessage.get("STATUS") instanceof ElementStatus) {
            // Only CTM_ACX_OK counts as acceptance; any other ElementStatus stops the run.
            if (((ElementStatus) parsedMessage.get("STATUS")).equals(ElementStatus.CTM_ACX_OK)) {
                startAccepted = true;
            } else {
                setIsRunning(false);
            }
        } else {
            // Replies whose appId differs from the pending request, such as late answers to an
            // older poll, are ignored.
            if (statusAppId != null && statusAppId.equals(message.getAppId())) {
                //Message is expected for status request
                Integer alignmentStatus = TypeHelper.convertStringToInt(parsedMessage.get("STATUS_VALUE").toString());
                AlignmentStatus statusValue = null;
                if (alignmentStatus != null) {
                    statusValue = AlignmentStatus.getAlignmentStatusFromIndex(alignmentStatus);
                }
                if (statusValue != null) {
                    if (statusValue.equals(AlignmentStatus.UNDEFINED)) {
                        statusList[alignmentMessage.getIndex()] = AlignmentStatus.UNDEFINED;
                    } else if (statusValue.equals(AlignmentStatus.RUNNING)) {
                        statusList[alignmentMessage.getIndex()] = AlignmentStatus.RUNNING;
                    } else if (statusValue.equals(AlignmentStatus.NEVER_RUN)) {
                        statusList[alignmentMessage.getIndex()] = AlignmentStatus.NEVER_RUN;
                    } else if (statusValue.equals(AlignmentStatus.OK)) {
                        // Cancelling the timer here keeps it from timing out the return request.
                        // That request resets startSuccess, and the timer restarts only after its
                        // new acceptance.
                        statusList[alignmentMessage.getIndex()] = AlignmentStatus.OK;
                        countDownTimer.cancel();

                        if (runReturnPath && !alignmentMessage.equals(AlignmentMessage.RET_ALIGNMENT)) {
                            sendRetAlignmentRequest();
                        } else {
                            setIsRunning(false);
                        }
                    } else {
                        // Every error or warning code is stored and ends the run.
                        statusList[alignmentMessage.getIndex()] = statusValue;
                        setIsRunning(false);
                    }
                    // A toast appears only once the run has stopped, so RUNNING states and a
                    // forward OK that chains into the return path show nothing yet.
                    if (!isRunning) {
                        report();
                    }
                    //Reset statusAppId so the next tick requests status again
                    statusAppId = null;
                } else {
                    setIsRunning(false);
                }
            }
        }

        // Polling starts only after the start request is accepted and an alignment message has
        // been chosen.
        if (startAccepted && alignmentMessage != null) {
            startSuccess = true;
            countDownTimer.start();
        }
    }

    /**
     * Runs both paths, forward first, with the return path chained on a forward OK.
     */
    public void start() {
        runForwardPath = true;
        runReturnPath = true;
        runForwardPath();
    }

    /**
     * With neither path enabled it only reports a stop; the forward path wins when enabled,
     * otherwise the return path runs alone.
     */
    public void start(boolean runFwd, boolean runRet) {
        runReturnPath = runRet;
        runForwardPath = runFwd;
        if (!runForwardPath && !runReturnPath) {
            setIsRunning(false);
        } else if (runForwardPath) {
            runForwardPath();
        } else {
            runReturnPath();
        }
    }

    //Sending forward path automatic alignment request
    private void runForwardPath() {
        // A fresh pair here means report sees only this run's results. The chained return request
        // bypasses this reset, so a forward OK survives and "OK" can be shown for both.
        statusList = new AlignmentStatus[]{AlignmentStatus.UNDEFINED, AlignmentStatus.UNDEFINED};
        //Alignment is only requested with a sysConfig and ACX messaging style
        if (mMainActivity == null || mMainActivity.getSysConfig() == null || !(UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACX)) {
            setIsRunning(false);
        } else {
            sendFwdAlignmentRequest();
        }
    }

    //Sending return path automatic alignment request
    private void runReturnPath() {
        statusList = new AlignmentStatus[]{AlignmentStatus.UNDEFINED, AlignmentStatus.UNDEFINED};
        //Alignment is only requested with a sysConfig and ACX messaging style
        if (mMainActivity == null || mMainActivity.getSysConfig() == null || !(UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACX)) {
            setIsRunning(false);
        } else {
            sendRetAlignmentRequest();
        }
    }

    private void sendFwdAlignmentRequest() {
        EMSMessage message = null;

        startSuccess = false;
        Map<String, Object> sysconfig = mMainActivity.getSysConfig();
        boolean isFwdModul = DriverHelper.MODEM.checkDriver(sysconfig, UISettings.getSettings().getSupportedTransponders());
        // The forward request is sent only when FORWARD_PATH_AUTO_ALIGNMENT_PKF is true (default
        // false). A passing MODEM driver check picks the pilot variant, otherwise OMI; with the
        // flag off the message stays null and the run stops.
        if (SystemConfigurationHelper.getBooleanConfig(sysconfig, "FORWARD_PATH_AUTO_ALIGNMENT_PKF", false)) {
            if (isFwdModul) {
                message = mMainActivity.createMessage(AlignmentMessage.FWD_ALIGNMENT_PILOT.getMessage());
                alignmentMessage = AlignmentMessage.FWD_ALIGNMENT_PILOT;
            } else {
                message = mMainActivity.createMessage(AlignmentMessage.FWD_ALIGNMENT_OMI.getMessage());
                alignmentMessage = AlignmentMessage.FWD_ALIGNMENT_OMI;
            }
        }

        if (message != null) {
            mMainActivity.sendMessage(message, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    private void sendRetAlignmentRequest() {
        EMSMessage message = null;

        startSuccess = false;
        // No configuration check happens here; both the forward chain and runReturnPath reach this
        // request.
        message = mMainActivity.createMessage(AlignmentMessage.RET_ALIGNMENT.getMessage());
        alignmentMessage = AlignmentMessage.RET_ALIGNMENT;

        if (message != null) {
            mMainActivity.sendMessage(message, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    private void requestStatus() {
        EMSMessage message = null;
        if (alignmentMessage != null) {
            // The status message name follows the alignment in progress, so polling switches to
            // the return status once the return request is sent.
            message = mMainActivity.createMessage(alignmentMessage.getStatusMessage());
        }

        if (message != null) {
            // The appId is stored before sending so messageReceived can match the reply.
            setIsRunning(true);
            statusAppId = message.getAppId();
            mMainActivity.sendMessage(message, this);
        } else {
            propertyChangeSupport.firePropertyChange("isRunning", isRunning, false);
            setIsRunning(false);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void report() {
        // Priority is: both OK, then any TIMEOUT, then the return slot if defined, then the
        // forward slot. With both UNDEFINED no toast appears. Example: forward OK and return CABLE
        // yields "Return path: Cable simulator may be needed" with warning colour.
        if (statusList[0].equals(AlignmentStatus.OK) && statusList[1].equals(AlignmentStatus.OK)) {
            createStatusToast(AlignmentStatus.OK.getWarningLevel(), AlignmentStatus.OK.toString());
        } else if (statusList[0].equals(AlignmentStatus.TIMEOUT) || statusList[1].equals(AlignmentStatus.TIMEOUT)) {
            createStatusToast(AlignmentStatus.TIMEOUT.getWarningLevel(), AlignmentStatus.TIMEOUT.toString());
        } else if (!statusList[1].equals(AlignmentStatus.UNDEFINED)) {
            createStatusToast(statusList[1].getWarningLevel(), "Return path: " + statusList[1].toString());
        } else if (!statusList[0].equals(AlignmentStatus.UNDEFINED)) {
            createStatusToast(statusList[0].getWarningLevel(), "Forward path: " + statusList[0].toString());
        }
    }

    /**
     * Listeners receive only the "isRunning" property.
     */
    public void addRunningStateChangedListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener("isRunning", listener);
    }

    /**
     * Stopping cancels the timer and drops the pending poll. PropertyChangeSupport fires only when
     * old and new values differ, so repeated stops notify once. The event precedes the field
     * update, so a listener calling isRunning() still sees the old value.
     */
    private void setIsRunning(boolean running) {
        if (!running) {
            countDownTimer.cancel();
            statusAppId = null;
        }
        propertyChangeSupport.firePropertyChange("isRunning", isRunning, running);
        isRunning = running;
    }

    /**
     * The index picks the statusList slot; both forward variants share slot 0.
     */
    private enum AlignmentMessage {
        FWD_ALIGNMENT_OMI("run_automatic_alignment_fwd_omi", "automatic_alignment_fwd_omi_status", 0),
        FWD_ALIGNMENT_PILOT("run_automatic_alignment_fwd", "automatic_alignment_fwd_status", 0),
        RET_ALIGNMENT("run_automatic_alignment_ret", "automatic_alignment_ret_status", 1);

        private final String messageName;
        private final String statusMessageName;
        private final int mIndex;

        AlignmentMessage(String messageName, String statusMessageName, int index) {
            this.messageName = messageName;
            this.statusMessageName = statusMessageName;
            this.mIndex = index;
        }

        public String getMessage() {
            return messageName;
        }

        public String getStatusMessage() {
            return statusMessageName;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    private enum AlignmentStatus {
        UNDEFINED("Undefined", WarningLevel.NO_WARNING_LEVEL, 0),
        NEVER_RUN("Never run", WarningLevel.NO_WARNING_LEVEL, 1),
        RUNNING("Running", WarningLevel.NO_WARNING_LEVEL, 2),
        OK("OK", WarningLevel.OK, 3),
        NO_TUNER_MODULE("No tuner module", WarningLevel.ERROR, 4),
        PILOTS_RANGE("Targets out of range", WarningLevel.ERROR, 5),
        INTERSTAGE_RANGE("Interstage slope target ouf of range", WarningLevel.ERROR, 6),
        PILOTS_NOT_FOUND("Pilots not found", WarningLevel.ERROR, 7),
        INPUT_SLOPE_RANGE("Input slope out of range", WarningLevel.ERROR, 8),
        GAIN_TARGET_RANGE("Gain target out of range", WarningLevel.ERROR, 9),
        CABLE("Cable simulator may be needed", WarningLevel.WARNING, 10),
        GAIN_SLOPE_SATURATED("Gain/slope saturated", WarningLevel.WARNING, 11),
        UNKNOWN("Unknown forward path plugin_org", WarningLevel.ERROR, 12),
        GAIN_2_RANGE("Gain 2 out of range", WarningLevel.ERROR, 13),
        INTERSTAGE_2_SLOPE_RANGE("Interstage 2 slope out of range", WarningLevel.ERROR, 14),
        OPTICAL_INPUT_RANGE("Optical input power out of range", WarningLevel.ERROR, 15),
        UNKNOWN_MODULE("Unknown module", WarningLevel.ERROR, 20),
        TIMEOUT("Timeout", WarningLevel.ERROR, 50);

        /**
         * Filled by the static block after all constants exist; indices not listed, such as 16 to
         * 19 or 21 to 49, have no entry.
         */
        private static final Map<Integer, AlignmentStatus> mIndexStatusMap = new HashMap<>();
        private final String name;
        private final WarningLevel mWarningLevel;
        private final int mIndex;

        static {
            for (AlignmentStatus status : AlignmentStatus.values()) {
                mIndexStatusMap.put(status.mIndex, status);
            }
        }

        AlignmentStatus(String name, WarningLevel warningLevel, int index) {
            this.name = name;
            mWarningLevel = warningLevel;
            mIndex = index;
        }

        /**
         * Returns null for an index not in the table, which messageReceived treats as a reason to
         * stop.
         */
        public static AlignmentStatus getAlignmentStatusFromIndex(int index) {
            return mIndexStatusMap.get(index);
        }

        public WarningLevel getWarningLevel() {
            return mWarningLevel;
        }

        /**
         * The display text becomes the toast message, so changing a name changes what users see.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void sendMessage() {

    }

    /**
     * Shows the text as a long toast using the application context, tinted with the colour
     * resource of the given level; only report calls it.
     */
    private void createStatusToast(WarningLevel warningLevel, String statusText) {
        // toast.getView() can return null on newer Android versions for text toasts, so the
        // background is only set when a view exists.
        Toast toast = Toast.makeText(mMainActivity.getApplicationContext(), statusText, Toast.LENGTH_LONG);
        View view = toast.getView();
        if (view != null) {
            view.setBackgroundResource(warningLevel.getColor());
        }
        toast.show();
    }
}
