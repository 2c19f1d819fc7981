// Stand-in for the Crosswalk renderer: keeps the preferences the views read.
package org.xwalk.core.internal;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferencesInternal {
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

    static final Map<String, Boolean> values = new HashMap<>();

    public static void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
