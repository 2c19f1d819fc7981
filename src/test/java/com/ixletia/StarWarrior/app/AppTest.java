/*
 * Base class for the Robolectric tests. Each test starts the main activity from the package's
 * launcher intent with the server address added. It keeps the activity and its two renderer views,
 * game and chat, then drains the main looper so work posted during startup has run. Helpers read
 * private renderer state by reflection: the scripts run, the pages loaded and the registered
 * bridge objects. They also call bridge methods as the page would, idling after each call so the
 * views show its effect.
 */
package com.ixletia.StarWarrior.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xwalk.core.internal.XWalkViewInternal;

/** Launches STWZ_main as the launcher does, with the server address set, and plays the page and the renderer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SRV = "http://127.0.0.1:8080";

    ActivityController<STWZ_main> controller;
    STWZ_main app;
    XWalkViewInternal web;
    XWalkViewInternal chat;

    @Before
    public void launch() {
        // getLaunchIntentForPackage gives null if no launcher activity is declared for this
        // package, and putExtra would then throw.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixletia.StarWarrior.app");
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen before any test body.
        controller = Robolectric.buildActivity(STWZ_main.class, start.putExtra("GSrv", SRV)).setup();
        app = controller.get();
        web = app.findViewById(R.id.Web);
        chat = app.findViewById(R.id.Chat);
        // Runs the tasks the activity posted while starting, so tests see their effects.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's runtime class, not its superclasses, so
            // a field declared higher up is not found and the test fails with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> scripts(XWalkViewInternal view) {
        return (List<String>) field(view, "scripts");
    }

    @SuppressWarnings("unchecked")
    static List<String> history(XWalkViewInternal view) {
        return (List<String>) field(view, "history");
    }

    static String last(List<String> list) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test.
        return list.get(list.size() - 1);
    }

    static Dialog dialog() {
        // Robolectric's record of the last dialog shown, so after a dismiss it still returns that
        // dialog until another one appears.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The item box of a menu entry: row 1 or 2, then its place in the row. */
    View menuItem(int row, int index) {
        // Rows 1 and 2 are separate containers, and the index counts children within the chosen
        // one.
        ViewGroup cont = app.findViewById(row == 1 ? R.id.MCont_1 : R.id.MCont_2);
        return cont.getChildAt(index).findViewById(R.id.ItemBox);
    }

    static Object bridge(XWalkViewInternal view) {
        // Bridge objects are kept per view in a map keyed by their page-side name; the game page's
        // is registered as STWZ.
        return ((Map<?, ?>) field(view, "interfaces")).get("STWZ");
    }

    /** Calls the bridge as the game page does, then lets the main thread run. */
    Object js(String name, Object... args) throws Exception {
        Object bridge = bridge(web);
        // Matches on the name only and takes the first declared method with it, so the arguments
        // must suit that method's parameters or invoke throws; an exception thrown inside the
        // method comes out wrapped in InvocationTargetException.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Idling after the call runs whatever the method posted to the main thread, so
                // assertions see the updated views.
                idle();
                return result;
            }
        }
        throw new AssertionError("no bridge method " + name);
    }
}
