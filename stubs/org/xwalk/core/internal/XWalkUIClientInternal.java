// Stand-in for the Crosswalk renderer: the UI callbacks the app overrides, with plain defaults.
package org.xwalk.core.internal;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class XWalkUIClientInternal {
    public enum LoadStatusInternal { FINISHED, FAILED, CANCELLED }

    public enum JavascriptMessageTypeInternal {
        JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT, JAVASCRIPT_BEFOREUNLOAD
    }

    public XWalkUIClientInternal(XWalkViewInternal view) {
    }

    public boolean shouldOverrideKeyEvent(XWalkViewInternal view, KeyEvent event) {
        return false;
    }

    public void onPageLoadStarted(XWalkViewInternal view, String url) {
    }

    public void onPageLoadStopped(XWalkViewInternal view, String url, LoadStatusInternal status) {
    }

    public boolean onJavascriptModalDialog(XWalkViewInternal view, JavascriptMessageTypeInternal type, String url,
                                           String message, String defaultValue, XWalkJavascriptResultInternal result) {
        return false;
    }

    public void openFileChooser(XWalkViewInternal view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Answers at once with null, whereas Crosswalk's real client first opens a file chooser.
        uploadFile.onReceiveValue(null);
    }
}
