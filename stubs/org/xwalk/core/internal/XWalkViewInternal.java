// Stand-in for the Crosswalk renderer: a view that fetches and draws nothing. It keeps what
// the app asks of it: the bridge objects, the clients, the pages it loads and the scripts it runs.
package org.xwalk.core.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkViewInternal extends FrameLayout {
    private static final String HISTORY = "XWALKVIEW_HISTORY";

    private final Map<String, Object> interfaces = new HashMap<>();
    private final List<String> scripts = new ArrayList<>();
    private ArrayList<String> history = new ArrayList<>();
    private final XWalkSettings settings = new XWalkSettings();
    private XWalkUIClientInternal uiClient;
    private XWalkResourceClientInternal resourceClient;
    private boolean timersPaused;

    public XWalkViewInternal(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.TRUE.equals(XWalkPreferencesInternal.values.get(XWalkPreferencesInternal.ANIMATABLE_XWALK_VIEW)))
            addView(new TextureView(context));
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void setUIClient(XWalkUIClientInternal client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClientInternal client) {
        resourceClient = client;
    }

    /**
     * Unlike Crosswalk, this loads nothing and ignores content: it records the url and posts a
     * start and a FINISHED stop to any UI client.
     */
    public void load(final String url, String content) {
        history.add(url);
        post(new Runnable() {
            @Override
            public void run() {
                if (uiClient == null) return;
                uiClient.onPageLoadStarted(XWalkViewInternal.this, url);
                uiClient.onPageLoadStopped(XWalkViewInternal.this, url, XWalkUIClientInternal.LoadStatusInternal.FINISHED);
            }
        });
    }

    /**
     * Only records the script, never running it or calling the callback, unlike Crosswalk.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    public XWalkNavigationHistoryInternal getNavigationHistory() {
        return new XWalkNavigationHistoryInternal(history.size());
    }

    public void saveState(Bundle outState) {
        outState.putStringArrayList(HISTORY, history);
    }

    public boolean restoreState(Bundle inState) {
        ArrayList<String> saved = inState.getStringArrayList(HISTORY);
        if (saved == null) return false;
        history = new ArrayList<>(saved);
        return true;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }

    public void stopLoading() {
    }

    public void pauseTimers() {
        timersPaused = true;
    }

    public void resumeTimers() {
        timersPaused = false;
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void onDestroy() {
    }
}
