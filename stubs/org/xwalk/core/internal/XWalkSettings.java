// Stand-in for the Crosswalk renderer: the settings the app gives a view. Only the user agent is kept;
// the other settings have nothing to act on here.
package org.xwalk.core.internal;

public class XWalkSettings {
    private String userAgent = "Mozilla/5.0 (Linux; Android) XWalkViewInternal";

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDatabaseEnabled(boolean enabled) {
    }

    public void setAllowScriptsToCloseWindows(boolean allow) {
    }
}
