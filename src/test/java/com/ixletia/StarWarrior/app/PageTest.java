/*
 * Drives the activity from the renderer's side. It covers the UI client's key and dialog
 * callbacks, the resource client's link, load-error and SSL callbacks, and the file chooser. It
 * also covers dark-matter purchases through the billing helper and the pause, recreate and destroy
 * lifecycle. Timed behaviour is checked by advancing the main looper's clock with wait. Answer
 * captures how the app answers an alert or confirm.
 */
package com.ixletia.StarWarrior.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ixletia.StarWarrior.app.util.IabHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.internal.XWalkJavascriptResultInternal;
import org.xwalk.core.internal.XWalkResourceClientInternal;
import org.xwalk.core.internal.XWalkUIClientInternal;
import org.xwalk.core.internal.XWalkUIClientInternal.JavascriptMessageTypeInternal;

/** Jobs 2, 9 and 12 to 17: the renderer's calls into the app, the store and the lifecycle. */
public class PageTest extends AppTest {
    /** The page's side of an alert or confirm: what the app answered. */
    static class Answer implements XWalkJavascriptResultInternal {
        /**
         * Which callback was called last; confirmWithResult records only that it was called, not
         * the result string.
         */
        String said;

        public void confirmWithResult(String result) {
            said = "result";
        }

        public void confirm() {
            said = "confirm";
        }

        public void cancel() {
            said = "cancel";
        }
    }

    @After
    public void unpaid() {
        // paid is static and outlives the test instance, so without this reset a paid state would
        // carry into tests that expect purchases to fail.
        IabHelper.paid = false;
    }

    XWalkUIClientInternal ui() {
        // The UI client the activity set on the game view, read from the view's private field.
        return (XWalkUIClientInternal) field(web, "uiClient");
    }

    XWalkResourceClientInternal resources(View view) {
        return (XWalkResourceClientInternal) field(view, "resourceClient");
    }

    static void wait(int millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due
        // within it, so delayed hides fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean back() {
        // Only a key-down event is sent; the result tells whether the app consumed Back.
        return ui().shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageLoadShowsTheOverlayThenFadesItAndPreloadsTheChat() throws Exception {
        // The game view is expected to carry an explicit pixel width equal to its laid-out width.
        assertTrue(web.getWidth() > 0);
        assertEquals(web.getWidth(), web.getLayoutParams().width);
        // Three seconds after start the loading bar is hidden.
        wait(3000);
        View bar = app.findViewById(R.id.LoadBar);
        View snapshot = app.findViewById(R.id.BgImg);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // A new page load shows the loading bar and the snapshot image, and preloads the chat page
        // in the hidden chat view.
        web.load(SRV + "/overview.php", null);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, snapshot.getVisibility());
        assertEquals(SRV + "/rf_chat.php", last(history(chat)));
        assertFalse(chat.isShown());
        // 1.5 seconds later both are hidden again.
        wait(1500);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, snapshot.getVisibility());

        // With the chat preloaded, the first toggle shows it straight away, with no not-ready
        // message.
        js("ToggleChat");
        assertTrue(chat.isShown());
    }

    @Test
    public void backOnTheFirstIdlePageAsksBeforeExit() {
        // Back right after launch is not consumed. Three seconds later, with only the start page
        // in history, it is consumed and opens an exit confirmation.
        assertFalse(back());
        wait(3000);
        assertTrue(back());
        // Closing the dialog keeps the app running; OK finishes the activity.
        dialog().findViewById(R.id.msg_CloseBtn).performClick();
        assertFalse(app.isFinishing());
        assertTrue(back());
        dialog().findViewById(R.id.msg_OkBtn).performClick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void exitAppAndLogoutAskTooButBackGoesBackWhenThereIsHistory() throws Exception {
        js("ExitApp");
        assertEquals(app.getString(R.string.confirm_exit), text(dialog(), R.id.msg_cont));
        assertEquals(app.getString(R.string.yes), text(dialog(), R.id.msg_OkBtn));
        // ExitApp asks the same way, with its OK button labelled Yes.
        dialog().findViewById(R.id.msg_CloseBtn).performClick();

        js("InitMenu", OverlayTest.MENU);
        js("ShowMainMenu");
        // The logout entry in row 2 asks for exit under the exit title. OK finishes the app, and
        // logout.php never reaches the history.
        menuItem(2, 0).performClick();
        assertEquals(app.getString(R.string.exit), text(dialog(), R.id.msg_title));
        dialog().findViewById(R.id.msg_OkBtn).performClick();
        assertTrue(app.isFinishing());
        assertFalse(last(history(web)).contains("logout"));

        // With a second page in history, Back is not consumed, so the renderer's own handling
        // applies.
        web.load(SRV + "/fleets.php", null);
        wait(3000);
        assertFalse(back());
    }

    @Test
    public void alertTakesItsTitleAndStyleFromTheMessage() {
        Answer answer = new Answer();
        // The message is split on |. capt= sets the title, type=3 picks the red background and
        // hides the close button, and the last piece is the text.
        ui().onJavascriptModalDialog(web, JavascriptMessageTypeInternal.JAVASCRIPT_ALERT, SRV, "capt=Внимание|type=3|text", "", answer);
        assertEquals("Внимание", text(dialog(), R.id.msg_title));
        assertEquals("text", text(dialog(), R.id.msg_cont));
        assertEquals(R.drawable.stwz_msg_bg_red, shadowOf(dialog().findViewById(R.id.dlg_bg).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, dialog().findViewById(R.id.msg_CloseBtn).getVisibility());
        dialog().findViewById(R.id.msg_OkBtn).performClick();
        assertEquals("confirm", answer.said);
    }

    @Test
    public void confirmAnswersCancelOrOkAndTypeFourAsksToReload() {
        Answer answer = new Answer();
        ui().onJavascriptModalDialog(web, JavascriptMessageTypeInternal.JAVASCRIPT_CONFIRM, SRV, "Sure?", "", answer);
        // Without capt= the title is the app name; close cancels and OK confirms.
        assertEquals(app.getString(R.string.app_name), text(dialog(), R.id.msg_title));
        dialog().findViewById(R.id.msg_CloseBtn).performClick();
        assertEquals("cancel", answer.said);
        ui().onJavascriptModalDialog(web, JavascriptMessageTypeInternal.JAVASCRIPT_CONFIRM, SRV, "Sure?", "", answer);
        dialog().findViewById(R.id.msg_OkBtn).performClick();
        assertEquals("confirm", answer.said);

        // type=4 relabels OK as Reload.
        ui().onJavascriptModalDialog(web, JavascriptMessageTypeInternal.JAVASCRIPT_ALERT, SRV, "type=4|Again", "", answer);
        assertEquals(app.getString(R.string.Reload), text(dialog(), R.id.msg_OkBtn));

        Dialog before = dialog();
        ui().onJavascriptModalDialog(web, JavascriptMessageTypeInternal.JAVASCRIPT_PROMPT, SRV, "name?", "", answer);
        // A prompt opens no new dialog: the latest dialog is still the earlier one.
        assertEquals(before, dialog());
    }

    @Test
    public void serverLinksStayInTheAppAndOthersOpenOutside() throws Exception {
        web.load(SRV + "/overview.php", null);
        idle();
        js("ToggleChat");
        // A server link tapped in the chat is moved to the game view. The chat answers true so it
        // does not load the link itself, the game view loads it, and the chat is hidden with
        // cht_mobshow(false).
        assertTrue(resources(chat).shouldOverrideUrlLoading(chat, SRV + "/fleets.php"));
        assertEquals(SRV + "/fleets.php", last(history(web)));
        assertFalse(chat.isShown());
        assertTrue(web.isShown());
        assertEquals("cht_mobshow(false)", last(scripts(chat)));

        // Server pages load in place, in either view.
        assertFalse(resources(web).shouldOverrideUrlLoading(web, SRV + "/empire.php"));
        assertFalse(resources(chat).shouldOverrideUrlLoading(chat, SRV + "/rf_chat.php"));
        // Links to other hosts are handed to an outside app with an ACTION_VIEW intent.
        assertTrue(resources(web).shouldOverrideUrlLoading(web, "https://other.example/page"));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());
        // The server address with 0 appended still starts with it as text but has a different
        // authority, and it goes outside too, so the check is more than a text prefix.
        assertTrue(resources(web).shouldOverrideUrlLoading(web, SRV + "0/page"));
        assertEquals(SRV + "0/page", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadErrorsRetryOrAskToReloadAndSslErrorsAreRefused() {
        // Error code -1 reloads the failing URL as it is.
        resources(web).onReceivedLoadError(web, -1, "file", SRV + "/a.php");
        assertEquals(SRV + "/a.php", last(history(web)));

        // Error code -2 shows a connection-error dialog that cannot be cancelled, and its OK loads
        // the server's start address.
        resources(web).onReceivedLoadError(web, -2, "host", SRV + "/b.php");
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(app.getString(R.string.srv_connect_error_title), text(dialog(), R.id.msg_title));
        dialog().findViewById(R.id.msg_OkBtn).performClick();
        assertEquals(SRV, last(history(web)));

        List<Boolean> answers = new ArrayList<>();
        resources(web).onReceivedSslError(web, answers::add,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SRV));
        // SSL errors are refused: the callback receives false exactly once.
        assertEquals(List.of(false), answers);
    }

    @Test
    public void fileChooserHandsTheChosenImageToThePage() {
        List<Uri> chosen = new ArrayList<>();
        ui().openFileChooser(web, chosen::add, "image/*", "");
        // The app wraps a GET_CONTENT request for the accepted type in a chooser and starts it for
        // a result.
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(List.of(image), chosen);

        ui().openFileChooser(web, chosen::add, "image/*", "");
        // A cancelled pick still answers the callback, with null.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));

        ui().openFileChooser(web, chosen::add, "image/*", "");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Pictures/ship.png")));
        // A file Uri comes back reduced to its path, with the file scheme dropped.
        assertEquals(Uri.parse("/sdcard/Pictures/ship.png"), chosen.get(2));
    }

    @Test
    public void buyingDarkMatterCreditsOnlyWhatWasPaid() throws Exception {
        js("BuyDM", "7", "pilot", "1");
        // Unpaid, buying item 1 shows a failure toast ending in [1] and runs no script.
        assertEquals(app.getString(R.string.purchase_failed) + " [1]", ShadowToast.getTextOfLatestToast());
        assertTrue(scripts(web).isEmpty());

        IabHelper.paid = true;
        js("BuyDM", "7", "pilot", "1");
        // Item 1 credits 100000 dark matter, which the toast shows as 100.000.
        assertEquals("stwz_change_dm(100000)", last(scripts(web)));
        assertEquals(app.getString(R.string.purchase_success) + " 100.000 Темной материи", ShadowToast.getTextOfLatestToast());
        js("BuyDM", "7", "pilot", "1");
        // After a second purchase of item 1 there are two scripts, and item 9 adds none.
        assertEquals(2, scripts(web).size());
        js("BuyDM", "7", "pilot", "9");
        assertEquals(2, scripts(web).size());
    }

    @Test
    public void anAlreadyOwnedItemIsConsumed() throws Exception {
        IabHelper.paid = true;
        // Buying stwz_buydm2 directly leaves it owned. BuyDM for item 2 then shows the owned toast
        // and still credits 500000.
        app.mHelper.launchPurchaseFlow(app, "stwz_buydm2", 10001, (result, purchase) -> { }, "");
        js("BuyDM", "7", "pilot", "2");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.purchase_owned)));
        assertEquals("stwz_change_dm(500000)", last(scripts(web)));
    }

    @Test
    public void recreateKeepsTheHistoryAndDestroyLetsTheStoreGo() {
        web.load(SRV + "/fleets.php", null);
        idle();
        controller.pause();
        // Pausing the activity pauses the game view's timers, and resuming restarts them.
        assertEquals(true, field(web, "timersPaused"));
        controller.resume();
        assertEquals(false, field(web, "timersPaused"));

        // Recreation builds a new activity whose game view gets back both pages of its history,
        // and a fresh billing helper.
        controller.recreate();
        STWZ_main again = controller.get();
        assertNotEquals(app, again);
        assertEquals(List.of(SRV, SRV + "/fleets.php"), history(again.findViewById(R.id.Web)));
        assertNotNull(again.mHelper);
        // Destroy releases the billing helper, leaving mHelper null.
        controller.pause().stop().destroy();
        assertNull(again.mHelper);
    }
}
