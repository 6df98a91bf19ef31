package com.selvonix.ace8android.fragment;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.SaveValueChangedEvent;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.ui.dialogs.OnFinishedListener;
import com.selvonix.ace8android.ui.dialogs.impl.ActionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment that polls communicating elements periodically and coordinates saving of
 * adjustment elements.
 */
public class BaseFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(BaseFragment.class);

    /**
     * {@link Handler} used to call the fragments to send update messages
     * after a {@link #UPDATE_TIMER_PERIOD} period of time
     */
    private Handler fragmentHandler = null;

    /**
     * Set this boolean to true when sending update messages to
     * prevent another 'send cycle' to begin before the ongoing cycle finishes.
     */
    private boolean sendingUpdate = false;

    /**
     * Set to false when the user requests a refresh, and back to true
     * after a minimum "cooldown" time has passed, allowing the user to refresh again.
     */
    private boolean userRefreshEnabled = true;

    /**
     * Runnable used to delay enabling the user to refresh menu items.
     */
    private final Runnable enableUserRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            userRefreshEnabled = true;
        }
    };

    /**
     * Runnable that is called to request updates periodically
     */
    private final Runnable updateRequestRunnable = new Runnable() {
        @Override
        public void run() {
            updateRequest();
        }
    };

    private MainActivity mainActivity;
    protected final ArrayList<CommunicatingElement> communicatingElements = new ArrayList<CommunicatingElement>();
    protected final ArrayList<AdjustmentElement> adjustmentElements = new ArrayList<AdjustmentElement>();
    protected final ArrayList<ViewGroup> contentViews = new ArrayList<ViewGroup>();

    private Menu menu;
    private boolean saveMenuVisible = false;
    protected MenuItem saveMenuItem = null;

    public Menu getMenu() {
        return menu;
    }

    /**
     * Key is the notification id; value holds the title and the deduplicated messages.
     */
    private final Map<String, Pair<String, Set<String>>> warningMessages = new HashMap<>();
    /**
     * Cleared together with warningMessages, so each notification id is recorded once while pending.
     */
    private final Set<String> shownMessages = new HashSet<>();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_bar_items, menu);

        saveMenuItem = menu.findItem(R.id.action_save);
        // Keeps the save menu visible after the menu is recreated if changes were pending.
        saveMenuItem.setVisible(saveMenuVisible);

        // This is the correct place to store the Menu object, no additional data has to be passed
        // inside the fragments.
        this.menu = menu;
    }

    private final SaveValueChangedListener valuesChangedListener = new SaveValueChangedListener() {
        @Override
        public void OnChange(SaveValueChangedEvent event) {
            if (event.getIsValueChanged()) {
                saveMenuVisible = true;
                // Fails if a change fires before onCreateOptionsMenu has set saveMenuItem.
                saveMenuItem.setVisible(true);
            }
        }

        @Override
        public void onAddWarning(String notification, String title, String... message) {
            // Locks the fragment, the same lock that sendMessages and saveValues use on
            // warningMessages.
            synchronized (BaseFragment.this) {
                if (!shownMessages.contains(notification)) {
                    shownMessages.add(notification);
                    final Pair<String, Set<String>> data = warningMessages.get(notification);
                    if (data == null) {
                        warningMessages.put(notification, Pair.<String, Set<String>>create(title, new HashSet<String>(Arrays.asList(message))));
                    } else {
                        data.second.addAll(Arrays.asList(message));
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Recreated here because onPause sets it to null to stop polling.
        if (fragmentHandler == null) {
            // Handler is initialized, because the Handler is removed in onPause().
            fragmentHandler = new Handler();
        }
        super.onResume();
        // Without a device connection nothing is loaded or polled until the next resume.
        if (getMainActivity().isDeviceConnectionReady()) {
            loadElements();
            updateRequest();
        }
    }

    @Override
    public void onPause() {
        if (fragmentHandler != null) {
            // Removes only the update runnable; a pending enableUserRefreshRunnable can still run.
            fragmentHandler.removeCallbacks(updateRequestRunnable);
            fragmentHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    /**
     * Falls back to getActivity() when onAttach has not stored it; returns null for other
     * activities.
     */
    public MainActivity getMainActivity() {
        if (mainActivity != null) {
            return mainActivity;
        } else {
            if (super.getActivity() instanceof MainActivity) {
                return (MainActivity) super.getActivity();
            } else {
                return null;
            }
        }
    }

    /**
     * Milliseconds between polls.
     */
    static final long UPDATE_TIMER_PERIOD = 5000;


    protected void updateRequest() {
        sendMessages(false);
        // Null after onPause, so polling stops instead of rescheduling itself.
        if (fragmentHandler != null) {
            fragmentHandler.postDelayed(updateRequestRunnable, UPDATE_TIMER_PERIOD);
        }
    }

    public void sendMessages(boolean isUserRequest) {
        // A user refresh drops pending warnings and unsaved changes and hides the save menu so
        // device values can load.
        if (isUserRequest && saveMenuItem != null) {
            synchronized (this) {
                warningMessages.clear();
                shownMessages.clear();
            }
            for (AdjustmentElement element : adjustmentElements) {
                element.resetChanged();
            }
            saveMenuVisible = false;
            saveMenuItem.setVisible(false);
        }
        // A user refresh also needs the cooldown to have ended; a timed poll only needs no cycle
        // in progress.
        if (isUserRequest && !sendingUpdate && userRefreshEnabled || !isUserRequest && !sendingUpdate) {
            sendingUpdate = true;
            if (isUserRequest) {
                userRefreshEnabled = false;
            }
            /**
             * Send messages from the {@link #communicatingElements} using the
             * {@link CommunicatingElement}s own implementation of {@link CommunicatingElement#sendMessage()}.
             */
            for (CommunicatingElement element : communicatingElements) {
                // In case of isUserRequest = false this checks also whether the Fragment has been properly initiated,
                // because onResume() fills the communicatingElements.
                try {
                    element.sendMessage();
                } catch (Exception e) {
                    View view = null;
                    if (element instanceof View)
                        view = (View) element;
                    logger.error("Exception while sending message related to element {}", view, e);
                    // catch exception, continue with the next element
                }
            }
            if (isUserRequest) {
                // Sets a 2000 ms cooldown; fails if the handler is null, for example after
                // onPause.
                fragmentHandler.postDelayed(enableUserRefreshRunnable, 2000);
            }
            sendingUpdate = false;
        }
    }

    public void saveValues() {
        ActionDialog dialog = null;
        synchronized (this) {
            if (!warningMessages.isEmpty()) {

                // Only the first warning becomes a dialog; clear() below discards the others.
                Iterator<Map.Entry<String,Pair<String,Set<String>>>> iter = warningMessages.entrySet().iterator();

                if (iter.hasNext()) {
                    Map.Entry<String, Pair<String, Set<String>>> entry = iter.next();
                    Pair<String, Set<String>> pair = entry.getValue();
                    // create one warning at a time
                    dialog = createWarning(entry.getKey(), pair.first, pair.second);
                }
            }
            // reset
            warningMessages.clear();
            shownMessages.clear();
        }
        if (dialog != null) {
            dialog.setOnFinishedListener(new OnFinishedListener() {
                @Override
                public void OnOK(String text) {
                    // Saving continues only on OK; on cancel nothing is saved.
                    internalSaveValues();
                }

                @Override
                public void OnCancel() {
                }
            });
            dialog.show();
        } else {
            internalSaveValues();
        }
    }

    /**
     * Saves every adjustment element, then hides the save menu and resends requests to read back
     * the values.
     */
    private void internalSaveValues() {
        for (AdjustmentElement element : adjustmentElements) {
            try {
                element.saveValue();
            } catch (Exception e) {
                View view = null;
                if (element instanceof View)
                    view = (View) element;
                logger.error("Exception while saving value for element {}", view, e);
                // catch exception, continue with the next element
            }
        }
        if (saveMenuItem != null) {
            saveMenuVisible = false;
            saveMenuItem.setVisible(false);
        }
        // we need this as UI values set during saveValue() override listener's resetChanged() method,
        // but if we are not preparing to make request this flag is not used in any other way (see sendMessages(boolean), it's false at this point)
        sendingUpdate = true;
        for (AdjustmentElement element : adjustmentElements) {
            // Send messages
            element.sendMessage();
        }
        sendingUpdate = false;
    }

    /**
     * Create warnings while saving values
     *
     * @param notification notifications identifier
     * @param title        warning title describing the notification
     * @param message      notification messages
     * @return constructed notification messages. may be null
     */
    public ActionDialog createWarning(String notification, String title, Set<String> message) {

        ActionDialog dialog = null;

        // Only NOTIFICATION_REMOTE_RIS_CONTROL gives a dialog; other ids return null, so saving
        // goes ahead with no prompt.
        switch (notification) {
            case WarningMessageHelper.NOTIFICATION_REMOTE_RIS_CONTROL:
                String remoteRisControl = WarningMessageHelper.getRemoteRisControlNotification(getMainActivity().getSysConfig());
                dialog = new ActionDialog(getActivity(), "Note!", remoteRisControl, false);
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Get element list sizes, and if need to reload the list, reload them
     * array lists cannot be reloaded directly since there are listeners for each element
     * which cannot be released
     */
    protected void loadElements() {
        if (communicatingElements.size() == 0) {
            if (this instanceof CommunicatingElement) {
                communicatingElements.add(((CommunicatingElement) this));
            }
            for (ViewGroup contentView : contentViews) {
                // Only visible direct children of visible containers count; nested views are not
                // searched.
                if (contentView == null || contentView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                for (int jj = 0; jj < contentView.getChildCount(); jj++) {
                    final View v = contentView.getChildAt(jj);
                    if (!(v instanceof CommunicatingElement) || v.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    communicatingElements.add(((CommunicatingElement) v));
                }
            }
        }
        if (adjustmentElements.size() == 0) {
            if (this instanceof AdjustmentElement) {
                adjustmentElements.add(((AdjustmentElement) this));
                (adjustmentElements.get(adjustmentElements.size() - 1)).setSaveValueChangedListener(valuesChangedListener);
            }
            for (ViewGroup contentView : contentViews) {
                if (contentView == null || contentView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                for (int jj = 0; jj < contentView.getChildCount(); jj++) {
                    final View v = contentView.getChildAt(jj);
                    if (!(v instanceof AdjustmentElement) || v.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    adjustmentElements.add(((AdjustmentElement) v));
                    (adjustmentElements.get(adjustmentElements.size() - 1)).setSaveValueChangedListener(valuesChangedListener);
                }
            }
        }
    }
}
