// Stand-in for the Crosswalk renderer: the answer to a page's alert or confirm.
package org.xwalk.core.internal;

public interface XWalkJavascriptResultInternal {
    void confirmWithResult(String result);

    void confirm();

    void cancel();
}
