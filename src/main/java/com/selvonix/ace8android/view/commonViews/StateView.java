/*
 * Shows one drawable for each named state. States come from a map of state value to drawable
 * resource id, which is either set directly or parsed from an XML attribute string of
 * "drawableName{value}" entries, with the first parsed value becoming the initial state. setState
 * and setStates both redraw through notifyStatesChanged, which shows the mapped drawable or falls
 * back to the invalid-state resource (or no image) and reports the outcome to the listener.
 * setState requires a map to exist first, so states must be defined before any state is chosen.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvonix.ace8android.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StateView extends AppCompatImageView {

    /**
     * Keys are state values and values are drawable resource ids; when parsed from XML it is a
     * LinkedHashMap, so definition order is kept.
     */
    private Map<String, Integer> stateMap;
    private String state;
    private OnStateChangedListener onStateChangedListener;
    /**
     * Shown whenever the current state has no entry in stateMap; when null, the image is cleared
     * instead.
     */
    private Integer invalidStateResource;

    /**
     * No attributes are read here, so stateMap stays null until setStates is called, and setState
     * would throw before that.
     */
    public StateView(Context context) {
        super(context);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Only attribute index 0 is handled, and its string is parsed into states; the TypedArray is
     * recycled after the loop so the pooled array can be reused.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StateView);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    parseStates(typedArray.getString(attr));
                    break;
            }
        }
        typedArray.recycle();
    }

    private void parseStates(final String values) {
        // In the layout editor parsing is skipped, so the preview keeps a null map and the view's
        // default image.
        if (isInEditMode()) return;
        if (values != null) {
            Map<String, Integer> stateMap = new LinkedHashMap<>();
            // Example: "icon_on{1},icon_off{0}" splits into two definitions; each splits on "{"
            // into the title "icon_on" and the value "1" once "}" is removed and both are trimmed.
            // The title must name a drawable in the app package, because getIdentifier returns 0
            // for a missing name.
            String[] stateDefinitions = values.split(",");
            String firstState = null;
            for (String stateDef : stateDefinitions) {
                String[] stateSet = stateDef.split("\\{");
                if (stateSet.length < 2) {
                    throw new IllegalArgumentException("Each value must define title and actual value in format 'title{value}'");
                }
                String title = stateSet[0].trim();
                String value = stateSet[1].replace("}", "").trim();
                int resId = getResources().getIdentifier(title, "drawable", getContext().getPackageName());
                if (resId == 0) {
                    throw new IllegalArgumentException("No resource named drawable." + title + " exists in " + getContext().getPackageName());
                }
                // The first definition's value becomes the initial state; a duplicate value later
                // in the string replaces the earlier resource id but does not change firstState.
                if (firstState == null) {
                    firstState = value;
                }
                stateMap.put(value, resId);
            }
            // setStates must come before setState, or setState throws; with state still null it
            // first shows the invalid image and reports invalid, then setState switches to the
            // first state.
            setStates(stateMap);
            if (firstState != null) {
                setState(firstState);
            }
        }
    }

    public void setState(final String state) {
        if (stateMap == null) {
            throw new IllegalStateException("States must be initialized before calling setState");
        }
        // An equal state, including null to null, skips both the redraw and the listener call.
        if (!StringUtils.equals(this.state, state)) {
            this.state = state;
            notifyStatesChanged();
        }
    }

    public String getState() {
        return state;
    }

    /**
     * Returns null when no state is set, no map exists, or the state has no mapped resource.
     */
    public Integer getStateResource() {
        if (state != null && stateMap != null) {
            return stateMap.get(state);
        }
        return null;
    }

    public void setInvalidStateResource(final Integer invalidStateResource) {
        this.invalidStateResource = invalidStateResource;
        notifyInvalidStateResChanged();
    }

    /**
     * Only acts while the current state is unmapped; a valid state keeps its drawable when the
     * invalid resource changes.
     */
    private void notifyInvalidStateResChanged() {
        if ((stateMap == null || stateMap.get(state) == null)) {
            if (invalidStateResource != null) {
                setImageResource(invalidStateResource);
            } else {
                setImageDrawable(null);
            }
            if (onStateChangedListener != null) {
                onStateChangedListener.onStateChange(null, null, false);
            }
        }
    }

    public void setStates(final Map<String, Integer> stateMap) {
        this.stateMap = stateMap;
        notifyStatesChanged();
    }

    public Map<String, Integer> getStates() {
        return stateMap;
    }

    /**
     * Shared by setState and setStates: a mapped state shows its drawable and reports (state,
     * resource, true); anything else shows the fallback and reports (null, null, false).
     */
    private void notifyStatesChanged() {
        boolean valid = false;
        if (stateMap != null) {
            Integer stateRes = stateMap.get(state);
            if (stateRes != null) {
                valid = true;
                setImageResource(stateRes);
                if (onStateChangedListener != null) {
                    onStateChangedListener.onStateChange(state, stateRes, true);
                }
            }
        }
        if (!valid) {
            if (invalidStateResource != null) {
                setImageResource(invalidStateResource);
            } else {
                setImageDrawable(null);
            }
            if (onStateChangedListener != null) {
                onStateChangedListener.onStateChange(null, null, false);
            }
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public interface OnStateChangedListener {
        void onStateChange(String state, Integer stateResource, boolean valid);
    }

}
