/*
 * Checks the state right after launch. The game view has loaded the server address first, and the
 * smile strip holds 90 tappable images, each with a drawable. Both views carry a bridge of the
 * same class, and the loading bar is showing.
 */
package com.ixletia.StarWarrior.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startLoadsTheServerWithTheBridgeAndTheSmiles() {
        assertEquals(SRV, history(web).get(0));
        LinearLayout smiles = app.findViewById(R.id.SmileScrl);
        assertEquals(90, smiles.getChildCount());
        for (int i = 0; i < smiles.getChildCount(); i++) {
            View smile = smiles.getChildAt(i);
            // The smile's name is the failure message, so a missing image names its smile.
            assertNotNull(smile.getContentDescription().toString(), ((ImageView) smile).getDrawable());
            assertEquals(true, smile.hasOnClickListeners());
        }
        assertNotNull(bridge(web));
        assertSame(bridge(web).getClass(), bridge(chat).getClass());
        assertEquals(View.VISIBLE, app.findViewById(R.id.LoadBar).getVisibility());
    }
}
