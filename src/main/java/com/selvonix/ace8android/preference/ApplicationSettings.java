/*
 * Holds the application's checkpoint names in one lazily created instance that all callers share.
 * setSettings fills it from an ApplicationDefinition, and getSettings hands out that same instance
 * afterwards.
 */
package com.selvonix.ace8android.preference;

import com.selvonix.ace8android.definitions.device.appl.ApplicationDefinition;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettings {
    private static ApplicationSettings instance;

    private List<String> checkpoints = new ArrayList<>();

    protected ApplicationSettings(){

    }

    public static ApplicationSettings getSettings(){
        if(instance == null)
            instance = new ApplicationSettings();

        return instance;
    }

    public static void setSettings(ApplicationDefinition definition){
        if(instance == null)
            instance = new ApplicationSettings();

        // A new list replaces the old one, so checkpoints from an earlier definition never carry
        // over; a null checkpoint list in the definition leaves the settings empty.
        instance.setCheckpoints(new ArrayList<String>());
        if(definition.getCheckpoints() !=  null)
            instance.getCheckpoints().addAll(definition.getCheckpoints());
    }

    public List<String> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<String> checkpoints){
        this.checkpoints = checkpoints;
    }
}
