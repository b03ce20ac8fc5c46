/*
 * Sorts String keys by the priority of the ModuleView each key maps to in the shared map, highest
 * first. Every compared key must be in the map, or its null view fails on the priority read.
 */
package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;

class ModuleViewComparator implements Comparator {
    public final HashMap map;

    public ModuleViewComparator(HashMap map) {
        this.map = map;
    }

    // Orders keys by the priority of their views; equal priorities never compare as equal
    @Override
    public final int compare(Object first, Object second) {
        String firstKey = (String) first;
        String secondKey = (String) second;
        SwitchingAdmanView.ModuleView secondView = (SwitchingAdmanView.ModuleView) map.get(secondKey);
        SwitchingAdmanView.ModuleView firstView = (SwitchingAdmanView.ModuleView) map.get(firstKey);
        // The arguments are swapped for descending order: a first priority of 5 and a second of 3
        // give Integer.compare(3, 5) = -1, so the first key sorts ahead.
        int result = Integer.compare(secondView.priority, firstView.priority);
        return result == 0 ? 1 : result;
    }
}
