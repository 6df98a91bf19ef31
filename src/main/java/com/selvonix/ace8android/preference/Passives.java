/*
 * Holds passive definitions parsed from one spec file in a lazily created shared instance.
 * loadPassiveConfig parses the file, keeps the container map and view order, and appends to the
 * view order each item display name not yet in it. The success flag is set only when parsing ends
 * without an exception. The getters return the stored references, not copies.
 */
package com.selvonix.ace8android.preference;

import com.selvonix.ace8android.definitions.passive.PassiveContainerDefinition;
import com.selvonix.ace8android.definitions.passive.PassiveItemDefinition;
import com.selvonix.ace8android.definitions.passive.parser.PassiveFileParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Passives {
    private static Passives instance = null;

    private boolean isPassiveSet = false;
    private Map<String, PassiveContainerDefinition> passiveMap;
    private List<String> viewOrder;

    protected Passives() {
    }

    public static Passives getInstance() {
        // Created on first call without synchronization.
        if (instance == null) {
            instance = new Passives();
        }
        return instance;
    }

    public void loadPassiveConfig(String path, String passiveSpecFile)  {
        try {
            File name = new File(path, passiveSpecFile);
            PassiveFileParser passiveFileParser = new PassiveFileParser(name);
            passiveFileParser.parseFiles();
            passiveMap = passiveFileParser.getDefinition().getTables();
            viewOrder =   passiveFileParser.getDefinition().getViewOrder();

            if (passiveMap != null) {
                if (viewOrder == null)
                    viewOrder = new ArrayList<>();
                for (Map.Entry<String, PassiveContainerDefinition> passive : passiveMap.entrySet()) {
                    PassiveContainerDefinition passiveContainerDefinition = passive.getValue();
                    if (passiveContainerDefinition != null && passiveContainerDefinition.getItems() != null) {
                        for (PassiveItemDefinition passiveItemDefinition : passiveContainerDefinition.getItems())
                            if (!viewOrder.contains(passiveItemDefinition.getDisplayName())) {
                                viewOrder.add(passiveItemDefinition.getDisplayName());
                            }
                    }
                }
            }
            // Set even when the parser produced no map, leaving passiveMap null.
            isPassiveSet = true;
        } catch (Exception e) {
            // passiveMap or viewOrder may still hold values assigned before the exception was
            // thrown.
            isPassiveSet = false;
        }
    }

    public boolean isPassiveSet() {
        return isPassiveSet;
    }

    public Map<String, PassiveContainerDefinition> getPassiveMap() {
        return passiveMap;
    }

    public List<String> getViewOrder() {
        return viewOrder;
    }
}
