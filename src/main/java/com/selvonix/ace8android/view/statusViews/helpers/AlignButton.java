/*
 * Runs a transponder alignment on the connected station and reports the outcome as a colored
 * toast. A start method sends one of the run requests, and messageReceived then handles two kinds
 * of reply. A run reply's STATUS decides whether a CountDownTimer starts 2 seconds later. Status
 * replies, matched through statusAppId, are requested by the timer's 2-second ticks until a usable
 * result arrives or 30 seconds pass. Paths that end a run call setIsRunning(false), which cancels
 * the timer and notifies listeners added through addRunningStateChangedListener.
 */
package com.selvonix.ace8android.view.statusViews.helpers;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.elements.ElementStatus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.selvonix.ace8android.view.statusViews.helpers.Alignment.*;

public class AlignButton implements CommunicatingElement {
    /**
     * Command names passed to MainActivity.createMessage; the status request is the one the timer
     * polls, and the other four each start a run.
     */
    private final static String REQUEST_ALIGN_STATUS = "get_fn_align_status";
    private final static String REQUEST_RUN_NOW = "run_transponder_automatic_alignment";
    private final static String REQUEST_RUN_SELECTED = "run_transponder_selected_alignment";
    private final static String REQUEST_RUN_FORWARD_PATH = "run_automatic_alignment_fwd";
    private final static String REQUEST_RUN_RETURN_PATH = "run_automatic_alignment_ret";

    private final static String MSG_TIMEOUT = "Timeout";
    private final static String MSG_FAILED_RUN  = "Failed to start alignment";


    private final MainActivity mainActivity;
    private final Driver currentDriver;

    /**
     * Last value given to setIsRunning, also used as the old value of the change event.
     */
    private boolean mIsRunning = false;

    /**
     * App id of the pending status request, or null when none is pending; messageReceived uses it
     * to tell poll replies from run replies, and onTick sends a new request only while it is null.
     */
    private Integer statusAppId = null;



    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Ticks every 2 seconds for up to 30 seconds; reaching onFinish without a usable status ends
     * the run and shows the timeout toast.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer( 30 * 1000 /**Timeout*/, 2000 /**Interval*/) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (statusAppId == null) {
                requestStatus();
            }
        }

        @Override
        public void onFinish() {
            setIsRunning(false);
            reportTimeOut();
        }
    };

    /**
     * Handler on the constructing thread's looper, used to start the timer 2 seconds after a
     * successful run reply.
     */
    private final Handler handler = new Handler();
    private final Runnable startDelayedCountDownTimer = new Runnable() {
        @Override
        public void run() {
            countDownTimer.start();
        }
    };

    /**
     * Set only when a run reply carries CTM_ACX_OK; after that, a timeout reply is no longer
     * treated as a start failure and is parsed like any other reply.
     */
    private boolean startSuccess = false;

    public AlignButton(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Driver resolved once from the system configuration; report passes it to
        // AlignmentStatus.getWarningLevel for driver-specific colors.
        this.currentDriver = DriverHelper.STATION.getDriverEnum(mainActivity.getSysConfig());
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // A timeout before the run was acknowledged ends the run with the failure toast; after
        // acknowledgement it falls through to the parsing below.
        if (MessageHelper.isTimeout(msg)) {
            if (!startSuccess) {
                reportRunFailed();
                setIsRunning(false);
                return;
            }
        }
        else if (!MessageHelper.isMessageOk(msg)) {
            // Any other failed reply stops the run quietly: the timer is cancelled and no toast is
            // shown.
            countDownTimer.cancel();
            setIsRunning(false);
            return;
        }

        Map<String, Object> responseMap = mainActivity.parseMessage(msg);
        boolean alignmentStatusesGot = false;

        // A reply whose app id matches the pending status request is a poll result; anything else
        // is taken as the reply to a run command.
        if (statusAppId != null && statusAppId.equals(msg.getAppId())) {
            Map<Alignment, AlignmentStatus>  alignmentStatuses = new LinkedHashMap();
            // ACE8 layout reads a single summary-or-failing pair; other layouts collect every
            // non-OK alignment through getAlignmentStatuses.
            if (UISettings.getSettings().getLayoutStyle().equals(UISettings.LayoutStyle.ACE8)) {
                Pair<Alignment, AlignmentStatus> alignmentStatus = getStatusACE8(responseMap);
                // A null pair, or one whose status fails isOk, is dropped. Example: STATUS_VALUE 2
                // gives (AA_STATUS, RUNNING), which fails here, so nothing is reported and the
                // next tick polls again.
                if (isStatusPairOk(alignmentStatus)) {
                    alignmentStatuses.put(alignmentStatus.first, alignmentStatus.second);
                    alignmentStatusesGot = true;
                }
            } else {
                alignmentStatusesGot = getAlignmentStatuses(alignmentStatuses, responseMap);
            }

            // With no usable statuses the run stays active and the timer keeps polling until it
            // finishes.
            if(alignmentStatusesGot) {
                setIsRunning(false);
                report(alignmentStatuses);
            }
            // Cleared whether or not a result was found, so the next tick can send a fresh status
            // request.
            statusAppId = null;
        } else {
            // Run replies without an ElementStatus under STATUS are ignored and leave the running
            // state unchanged.
            if (responseMap.get("STATUS") instanceof ElementStatus) {
                ElementStatus status = (ElementStatus) responseMap.get("STATUS");

                if (ElementStatus.CTM_ACX_OK.equals(status)) {
                    startSuccess = true;
                    // Ticks of the timer, started 2 seconds from now, then poll the status every 2
                    // seconds.
                    handler.postDelayed(startDelayedCountDownTimer, 2000);
                }
                else
                {
                    reportRunFailed();
                    setIsRunning(false);
                }
            }
        }
    }

    @Override
    public void sendMessage() {}

    /**
     * Starts the automatic alignment. Clearing statusAppId first means a late reply to an earlier
     * status request no longer matches; if the message cannot be built the state is set to false,
     * which notifies nobody when it was already false.
     */
    public void start() {
        //Reset status before sending run command
        startSuccess = false;
        statusAppId = null;
        EMSMessage msg = mainActivity.createMessage(REQUEST_RUN_NOW);
        if (msg != null) {
            mainActivity.sendMessage(msg, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    /**
     * Same flow as start(), for one transponder whose index goes in the data parameter.
     */
    public void start(int transponderIndex) {
        //Reset status before sending run command
        startSuccess = false;
        statusAppId = null;

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("data", transponderIndex);

        EMSMessage msg = mainActivity.createMessage(REQUEST_RUN_SELECTED, parameters);
        if (msg != null) {
            mainActivity.sendMessage(msg, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    /**
     * Forward path wins when both flags are true; with neither, nothing is sent and the run state
     * is set to false.
     */
    public void start(boolean fwdPathSelected, boolean retPathSelected) {
        if (fwdPathSelected) {
            runForwardPath();
        } else if (retPathSelected) {
            runReturnPath();
        }
        else {
            setIsRunning(false);
        }
    }

    /**
     * Sends the return-path alignment with the same reset and run-state handling as start().
     */
    private void runReturnPath() {
        //Reset status before sending run command
        startSuccess = false;
        statusAppId = null;
        EMSMessage msg = mainActivity.createMessage(REQUEST_RUN_RETURN_PATH);
        if (msg != null) {
            mainActivity.sendMessage(msg, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    private void runForwardPath() {
        //Reset status before sending run command
        startSuccess = false;
        statusAppId = null;
        EMSMessage msg = mainActivity.createMessage(REQUEST_RUN_FORWARD_PATH);
        if (msg != null) {
            mainActivity.sendMessage(msg, this);
            setIsRunning(true);
        } else {
            setIsRunning(false);
        }
    }

    /**
     * Listeners receive events named mIsRunning carrying Boolean old and new values.
     */
    public void addRunningStateChangedListener(final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener("mIsRunning", listener);
    }

    /**
     * Called from onTick. The app id is stored before sending so messageReceived can match the
     * reply; if the message cannot be built the run ends.
     */
    private void requestStatus() {
        EMSMessage msg = mainActivity.createMessage(REQUEST_ALIGN_STATUS);

        if (msg == null) {
            setIsRunning(false);
            return;
        }

        statusAppId = msg.getAppId();
        mainActivity.sendMessage(msg, this);
    }


    /**
     * Merges the collected statuses into one toast, with one line per alignment and the color of
     * the WarningLevel with the smallest ordinal among them.
     */
    private void report(Map<Alignment, AlignmentStatus> alignmentStatuses) {

        WarningLevel warningLevel = null;
        String statusString = null;
        boolean hasAligments = false;
        AlignmentStatus statusAll = null;

        // With more than one entry the summary status is pulled out and only affects color; a lone
        // entry, even AA_STATUS, is shown itself. Example: {AA_STATUS: OK, AA_RUN_FWD_PILOT:
        // GAIN_RANGE} leaves the single line Forward path: Gain out of range, and the OK summary
        // then forces WARNING.
        if (alignmentStatuses.size() > 1)
            statusAll = alignmentStatuses.remove(Alignment.AA_STATUS);


        for (Map.Entry<Alignment, AlignmentStatus> entry : alignmentStatuses.entrySet()) {
            Alignment key = entry.getKey();
            AlignmentStatus value = entry.getValue();

            WarningLevel currentStatusWarningLevel = value.getWarningLevel(currentDriver, key);

            // Result depends on the declaration order of WarningLevel, since the lowest ordinal
            // wins.
            if (warningLevel == null || currentStatusWarningLevel.ordinal() < warningLevel.ordinal()) {
                warningLevel = currentStatusWarningLevel;
            }

            if(statusString == null) {
                statusString = getStatusString(value.toString(), key.getSource());
            } else {
                statusString = statusString + "\n" + getStatusString(value.toString(), key.getSource());
            }

            hasAligments = true;
        }

        // An OK summary overrides the computed color with WARNING.
        if(statusAll != null && AlignmentStatus.OK.equals(statusAll)) {
            warningLevel = WarningLevel.WARNING;
        }
        // An empty map shows no toast.
        if(hasAligments) {
            createStatusToast(warningLevel, null, statusString);
        }
    }

    private void reportTimeOut() {
        WarningLevel timeOutLevel = WarningLevel.ERROR;
        createStatusToast(timeOutLevel, null, MSG_TIMEOUT);
    }

    private void reportRunFailed() {
        WarningLevel timeOutLevel = WarningLevel.ERROR;
        createStatusToast(timeOutLevel, null, MSG_FAILED_RUN);
    }
    private String getStatusString(String status, String source) {
        return source != null ?  source + ": " + status : status;
    }

    /**
     * Cancels the timer whenever the run stops, then fires before storing the new value;
     * PropertyChangeSupport skips the event when old and new are equal, so repeated false calls
     * notify nobody.
     */
    private void setIsRunning(boolean isRunning) {

        if (!isRunning && countDownTimer != null) {
            countDownTimer.cancel();
        }
        propertyChangeSupport.firePropertyChange("mIsRunning", this.mIsRunning, isRunning);
        this.mIsRunning = isRunning;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    private void createStatusToast(WarningLevel warningLevel, String source, String status) {
        String statusString = getStatusString(status, source);
        // getView may return null, in which case the toast keeps its default background.
        final Toast toast = Toast.makeText(mainActivity.getApplicationContext(), statusString, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        if (toastView != null) {
            toastView.setBackgroundResource(warningLevel.getColor());
        }
        toast.show();
    }

    /**
     * Fills the map for non-ACE8 layouts and returns true when there is something to report;
     * returns false and adds nothing when STATUS_VALUE is missing or the summary is RUNNING.
     */
    private boolean getAlignmentStatuses(
            Map<Alignment,
                    AlignmentStatus> alignmentStatuses,
            Map<String, Object> responseMap) {
        if (alignmentStatuses == null) {
            return false;
        }

        boolean hasAlignments = false;

        AlignmentStatus statusAll = null;
        Object statusAllObject = responseMap.get("STATUS_VALUE");

        if (statusAllObject != null) {
            // Example: STATUS_VALUE 3 gives OK and 2 gives RUNNING; a value that is not an integer
            // string throws NumberFormatException out of this method.
            statusAll = AlignmentStatus.getAlignmentStatusFromIndex(Integer.valueOf(statusAllObject.toString()));

            if (statusAll != null && statusAll == AlignmentStatus.RUNNING) {
                return false;
            }

            alignmentStatuses.put(AA_STATUS, statusAll);
            // Scans from AA_RUN_FWD_PILOT to the last constant, so AA_STATUS and AA_FWD_STATUS are
            // never read here.
            int firstAlign = AA_RUN_FWD_PILOT.ordinal();

            for (int index = firstAlign; index < Alignment.values().length; index++) {
                Alignment align = Alignment.values()[index];
                AlignmentStatus status = getStatusFor(responseMap, align);
                if (status != null) {
                    // Example: summary GAIN_RANGE with GAIN also GAIN_RANGE drops AA_STATUS and
                    // adds AA_RUN_GAIN; alignments reporting OK are left out.
                    if (status.equals(statusAll) && !statusAll.equals(AlignmentStatus.OK)) {
                        // Overall status provides no value when an alignment fails, remove it in case of
                        // alignment failure and add failing alignment normally
                        alignmentStatuses.remove(AA_STATUS);
                        alignmentStatuses.put(align, status);
                    } else if (!status.equals(AlignmentStatus.OK)) {
                        alignmentStatuses.put(align, status);
                    }
                }
            }

            // After a numeric STATUS_VALUE the map holds at least one entry, because AA_STATUS is
            // removed only when a failing alignment is added in its place.
            if (alignmentStatuses.size() > 0) {
                hasAlignments = true;
            }
        }
        return hasAlignments;
    }

    /**
     * Returns null when the key is missing, is not an integer, is out of range, or maps to a
     * status that fails isOk, so such alignments are skipped.
     */
    private AlignmentStatus getStatusFor(Map<String, Object> responseMap, Alignment align) {
        try {
            Object statusObject = responseMap.get(align.getName());
            if (statusObject != null) {
                AlignmentStatus status = AlignmentStatus.getAlignmentStatusFromIndex(Integer.valueOf(statusObject.toString()));
                if(isAlignmentStatusOk(status)) {
                    return status;
                }
            }
        } catch(NumberFormatException e) {}
        return null;
    }

    /**
     * If STATUS_VALUE is missing, null is returned. If LAST_ERROR is missing when the status is
     * ERROR or WARNING, toString on null throws NullPointerException, which this method does not catch.
     */
    private Pair<Alignment, AlignmentStatus> getStatusACE8(Map<String, Object> responseMap) {
        Pair<Alignment, AlignmentStatus>  status = null;
        try {
            Object statusValue = responseMap.get("STATUS_VALUE");
            if (statusValue == null) {
                return null;
            }
            AlignmentStatus alignmentStatus = AlignmentStatus.getAlignmentStatusFromIndex(
                    Integer.valueOf(statusValue.toString())
            );

            if (alignmentStatus != null) {
                status = new Pair<>(AA_STATUS, alignmentStatus);
            }

            // For ERROR or WARNING the summary pair is replaced by the alignment named by
            // LAST_ERROR, or by null. Example: STATUS_VALUE 19 (ERROR) with LAST_ERROR 4 reads
            // GAIN, and a GAIN of 9 gives (AA_RUN_GAIN, GAIN_RANGE).
            if (alignmentStatus != null &&
                   (alignmentStatus.equals(AlignmentStatus.ERROR) || alignmentStatus.equals(AlignmentStatus.WARNING))) {
                int lastError = Integer.valueOf(responseMap.get("LAST_ERROR").toString());
                status = getStatusFromErrorIndex(lastError, responseMap);
            }
        } catch(NumberFormatException e) {}
        return  status;
    }

    /**
     * Matches the exact LAST_ERROR value to one alignment and reads that alignment's status from
     * the response. Any value not listed, such as 3, leaves both locals null and returns null;
     * AA_RUN_PILOT_MAIN has no case.
     */
    private Pair<Alignment, AlignmentStatus> getStatusFromErrorIndex(int errorIndex, Map<String, Object> responseMap) {
        Object statusFromIndex = null;
        Alignment alignment = null;
        switch (errorIndex) {
            case 2048:
                alignment = AA_RUN_RESERVE_PILOTS;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_RESERVE_PILOTS.getName()).toString());
                break;
            case 1024:
                alignment = AA_RUN_SLOPE;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_SLOPE.getName()).toString());
                break;
            case 512:
                alignment = AA_RUN_RET_NON_OMI;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_RET_NON_OMI.getName()).toString());
                break;
            case 256:
                alignment = AA_RUN_FWD_OMI;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_FWD_OMI.getName()).toString());
                break;
            case 128:
                alignment = AA_RUN_FWD_PILOT;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_FWD_PILOT.getName()).toString());
                break;
            case 64:
                alignment = AA_RUN_CLEAR_ALL;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_CLEAR_ALL.getName()).toString());
                break;
            case 32:
                alignment = AA_RUN_AC_LIMITS;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_AC_LIMITS.getName()).toString());
                break;
            case 16:
                alignment = AA_RUN_OPT_LIMITS;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_OPT_LIMITS.getName()).toString());
                break;
            case 8:
                alignment = AA_RUN_OPT_REF;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_OPT_REF.getName()).toString());
                break;
            case 4:
                alignment = AA_RUN_GAIN;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_GAIN.getName()).toString());
                break;
            case 2:
                alignment = AA_RUN_RET_OMI;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_RUN_RET_OMI.getName()).toString());
                break;
            case 1:
                alignment = AA_FWD_STATUS;
                statusFromIndex = Integer.valueOf(responseMap.get(AA_FWD_STATUS.getName()).toString());
                break;
        }

        // An index of 0 or past the last AlignmentStatus also returns null.
        if(statusFromIndex != null) {
            AlignmentStatus statusFromResult = AlignmentStatus.getAlignmentStatusFromIndex((Integer) statusFromIndex);
            if(statusFromResult != null) {
                return new Pair<>(alignment, statusFromResult);
            }
        }
        return null;
    }

    private boolean isStatusPairOk(Pair<Alignment, AlignmentStatus> pair) {
        return pair != null && isAlignmentStatusOk(pair.second);
    }

    /**
     * AlignmentStatus.isOk is true for every status except UNDEFINED, NEVER_RUN, RUNNING,
     * WAITING_RUNNINNG, CANCELLED, WARNING and ERROR, so failures such as GAIN_RANGE pass.
     */
    private boolean isAlignmentStatusOk(AlignmentStatus status) {
        return status != null && status.isOk();
    }
}
