// Stand-in for the Crosswalk renderer: the settings the app gives a view.
package org.xwalk.core.internal;

public class XWalkSettings {
    private String userAgent = "Mozilla/5.0 (Linux; Android) XWalkViewInternal";
    private boolean databaseEnabled;
    private boolean scriptsCloseWindows;

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDatabaseEnabled(boolean enabled) {
        databaseEnabled = enabled;
    }

    public void setAllowScriptsToCloseWindows(boolean allow) {
        scriptsCloseWindows = allow;
    }
}
