package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts string keys by the priority of their ModuleView entries in the shared map, highest
 * priority first, because compare reads the second key's view before the first's.
 */
class ModuleViewComparator implements Comparator {
    public final HashMap map;

    public ModuleViewComparator(HashMap map) {
        this.map = map;
    }

    // Orders keys by the priority of their views; equal priorities never compare as equal
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        HashMap map = this.map;
        SwitchingAdmanView.ModuleView moduleView = (SwitchingAdmanView.ModuleView) map.get(str2);
        SwitchingAdmanView.ModuleView moduleView2 = (SwitchingAdmanView.ModuleView) map.get(str);
        // The arguments are swapped, so priority 5 sorts ahead of priority 2. A key missing from
        // the map gives a null view and throws here.
        int iCompare = Integer.compare(moduleView.priority, moduleView2.priority);
        return iCompare == 0 ? 1 : iCompare;
    }
}
