// Stand-in for the Crosswalk renderer: a view's history, as far as the app asks it.
package org.xwalk.core.internal;

public class XWalkNavigationHistoryInternal {
    private final int size;

    XWalkNavigationHistoryInternal(int size) {
        this.size = size;
    }

    public boolean canGoBack() {
        return size > 1;
    }
}
