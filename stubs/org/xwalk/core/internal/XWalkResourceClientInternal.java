// Stand-in for the Crosswalk renderer: the resource callbacks the app overrides, with plain defaults.
package org.xwalk.core.internal;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClientInternal {
    public XWalkResourceClientInternal(XWalkViewInternal view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkViewInternal view, String url) {
        return false;
    }

    public void onReceivedSslError(XWalkViewInternal view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public void onReceivedLoadError(XWalkViewInternal view, int errorCode, String description, String failingUrl) {
    }
}
