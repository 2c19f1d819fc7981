/*
 * Exercises the overlays the game page opens through its bridge: the input box, the chat's HTML
 * editor with its smile strip, the main menu with favourites, and the select box. It also covers
 * report sharing, the account lookup and the chat toggle. Each test calls a bridge method with js,
 * then clicks or types on the views that appear. It checks the script the app sends back to the
 * game or chat view, read as the last entry of that view's script list. MENU is shared with
 * PageTest.
 */
package com.ixletia.StarWarrior.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 8, 10 and 11: the bridge called as the game page calls it. */
public class OverlayTest extends AppTest {
    /**
     * Eight entries: one parent with no link, its single child, and six more top-level entries, so
     * the root level has seven items. Tests expect six of them in row 1 and the seventh, logout,
     * alone in row 2.
     */
    static final String MENU = "["
            + "{\"id\":\"menu_planet\",\"name\":\"Планета\",\"parent\":\"_root\",\"link\":\"\"},"
            + "{\"id\":\"menu_planet_fleets\",\"name\":\"Флот\",\"parent\":\"menu_planet\",\"link\":\"fleets.php\"},"
            + "{\"id\":\"menu_empire\",\"name\":\"Империя\",\"parent\":\"_root\",\"link\":\"empire.php\"},"
            + "{\"id\":\"menu_ally\",\"name\":\"Альянс\",\"parent\":\"_root\",\"link\":\"ally.php\"},"
            + "{\"id\":\"menu_news\",\"name\":\"Новости\",\"parent\":\"_root\",\"link\":\"news.php\"},"
            + "{\"id\":\"menu_faq\",\"name\":\"FAQ\",\"parent\":\"_root\",\"link\":\"https://help.example/faq\"},"
            + "{\"id\":\"menu_rules\",\"name\":\"Правила\",\"parent\":\"_root\",\"link\":\"rules.php\"},"
            + "{\"id\":\"menu_logout\",\"name\":\"Выход\",\"parent\":\"_root\",\"link\":\"logout.php\"}]";

    EditText input() {
        return app.findViewById(R.id.WebInpt);
    }

    @Test
    public void inputBoxSendsTheTextOnOk() throws Exception {
        // Arguments as used here: initial text, label, input type, then minimum and maximum (both
        // 0 for text), then a length cap. With a cap of 0 the whole text is kept.
        js("ShowInputBox", "it's", "Имя", "text", 0L, 0L, 0);
        assertTrue(app.findViewById(R.id.WebInptBox).isShown());
        assertEquals("Имя", ((TextView) app.findViewById(R.id.WebInptLab)).getText().toString());
        app.findViewById(R.id.OkBtn).performClick();
        // The apostrophe comes back as [qt], so the value cannot close the quoted JavaScript
        // argument early.
        assertEquals("stwz_set_text('it[qt]s');", last(scripts(web)));
        assertFalse(app.findViewById(R.id.WebInptBox).isShown());
        // OutClick is the backdrop behind an overlay; it must hide together with the box.
        assertFalse(app.findViewById(R.id.OutClick).isShown());
    }

    @Test
    public void inputBoxLimitsCapsAndClosesByKeyOrOutside() throws Exception {
        // A cap of 3 cuts abcdef to abc when the box opens, and the password type masks the field.
        js("ShowInputBox", "abcdef", "", "password", 0L, 0L, 3);
        assertEquals("abc", input().getText().toString());
        assertTrue(input().getTransformationMethod() instanceof PasswordTransformationMethod);
        // The keyboard's Done action sends the text just as OK does.
        input().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("stwz_set_text('abc');", last(scripts(web)));
        assertFalse(app.findViewById(R.id.WebInptBox).isShown());

        // With the number type and range 1 to 100, typing 250 is clamped to 100 at once, while 42,
        // inside the range, stays as typed.
        js("ShowInputBox", "5", "", "number", 1L, 100L, 0);
        input().setText("250");
        assertEquals("100", input().getText().toString());
        input().setText("42");
        assertEquals("42", input().getText().toString());
        // Tapping outside the box also sends the current text rather than dropping it.
        app.findViewById(R.id.OutClick).performClick();
        assertEquals("stwz_set_text('42');", last(scripts(web)));
        assertFalse(app.findViewById(R.id.WebInptBox).isShown());
    }

    @Test
    public void chatEditorInsertsATappedSmileAndSendsTheHtmlToTheChat() throws Exception {
        // The img tag in the starting HTML shows as one ImageSpan in the editor.
        js("ShowHtmlBox", "it's <img src=\"smile.gif\">");
        EditText editor = app.findViewById(R.id.HtmlEdt);
        assertEquals(1, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);
        ViewGroup strip = app.findViewById(R.id.SmileScrl);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (strip.getChildAt(i).getContentDescription().equals("whatask")) strip.getChildAt(i).performClick();
        ImageSpan[] images = ((Spanned) editor.getText()).getSpans(0, editor.length(), ImageSpan.class);
        assertEquals(2, images.length);
        assertEquals("whatask.gif", images[1].getSource());
        app.findViewById(R.id.HtmlOk).performClick();
        // Both images go out as img tags, the inserted one followed by a space, with the quote as
        // [qt]. The script runs in the chat view, and the game view gets none.
        assertEquals("stwz_set_text('it[qt]s <img src=\"smile.gif\"><img src=\"whatask.gif\"> ');", last(scripts(chat)));
        assertFalse(app.findViewById(R.id.HtmlBox).isShown());
        assertTrue(scripts(web).isEmpty());
    }

    @Test
    public void mainMenuOpensSubmenusAndLoadsLinks() throws Exception {
        js("InitMenu", MENU);
        js("ShowMainMenu");
        assertTrue(app.findViewById(R.id.MenuBox).isShown());
        // The seven root entries are split six and one over the two rows.
        assertEquals(6, ((ViewGroup) app.findViewById(R.id.MCont_1)).getChildCount());
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.MCont_2)).getChildCount());

        // Opening the linkless parent fills row 1 with its submenu. Item 0 becomes a back entry
        // tagged with the level it returns to, and item 1, the child, shows a favourite star.
        menuItem(1, 0).performClick();
        assertEquals("_root", menuItem(1, 0).getTag());
        assertEquals(View.VISIBLE, menuItem(1, 1).findViewById(R.id.ItemFav).getVisibility());
        // Back at the root, item 0 is the parent again, tagged with its own id.
        menuItem(1, 0).performClick();
        assertEquals("menu_planet", menuItem(1, 0).getTag());
        menuItem(1, 0).performClick();
        menuItem(1, 1).performClick();
        // The child's relative link is loaded joined to the server address, and the menu closes.
        assertEquals(SRV + "/fleets.php", last(history(web)));
        assertFalse(app.findViewById(R.id.MenuBox).isShown());

        js("ShowMainMenu");
        // ShowMainMenu opens at the root again; item 4 there is the FAQ entry, whose absolute link
        // is loaded unchanged.
        menuItem(1, 4).performClick();
        assertEquals("https://help.example/faq", last(history(web)));
        js("ShowMainMenu");
        app.findViewById(R.id.OutClick).performClick();
        assertFalse(app.findViewById(R.id.MenuBox).isShown());
    }

    @Test
    public void favouriteStarTogglesAndIsRemembered() throws Exception {
        js("InitMenu", MENU);
        js("ShowMainMenu");
        View fav = menuItem(1, 1).findViewById(R.id.ItemFav);
        // Item 1 at the root is the empire entry. Its star sends the link, the id and the new
        // state true to the page, and swaps in the active star image.
        fav.performClick();
        assertEquals("stwz_make_mfav('empire.php', 'menu_empire', true)", last(scripts(web)));
        assertEquals(R.drawable.fav_btn_a, shadowOf(((ImageView) fav).getDrawable()).getCreatedFromResId());
        // The menu is rebuilt on each opening, so these checks show the star state is kept outside
        // the views. It reads active after the first click; the second click sends false, and it
        // then reads inactive.
        js("ShowMainMenu");
        fav = menuItem(1, 1).findViewById(R.id.ItemFav);
        assertEquals("active", fav.getContentDescription());
        fav.performClick();
        assertEquals("stwz_make_mfav('empire.php', 'menu_empire', false)", last(scripts(web)));
        js("ShowMainMenu");
        assertEquals("inactive", menuItem(1, 1).findViewById(R.id.ItemFav).getContentDescription());
    }

    @Test
    public void selectBoxMarksTheCurrentOptionAndSendsTheTappedOne() throws Exception {
        // Arguments are the title, the current value b and the options as JSON. The option whose
        // value matches the current one gets the active background.
        js("ShowSlcBox", "Планета", "b", "[{\"value\":\"a\",\"name\":\"A\"},{\"value\":\"b\",\"name\":\"B\"}]");
        ViewGroup options = app.findViewById(R.id.slc_cont);
        assertEquals(2, options.getChildCount());
        assertEquals(R.drawable.stwz_slc_item_bg, shadowOf(options.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.stwz_slc_item_bg_active, shadowOf(options.getChildAt(1).getBackground()).getCreatedFromResId());
        // Tapping an option sends its value, not its name, and closes the box.
        options.getChildAt(0).performClick();
        assertEquals("stwz_slc_change('a')", last(scripts(web)));
        assertFalse(app.findViewById(R.id.SlcBox).isShown());

        js("ShowSlcBox", "Планета", "b", "[{\"value\":\"a\",\"name\":\"A\"}]");
        // Closing by the backdrop sends nothing: the script count stays at the one from the
        // earlier tap.
        app.findViewById(R.id.OutClick).performClick();
        assertFalse(app.findViewById(R.id.SlcBox).isShown());
        assertEquals(1, scripts(web).size());
    }

    @Test
    public void shareReportCopiesTheText() throws Exception {
        // The report goes to the clipboard as the first item of the primary clip, and a toast
        // confirms it.
        js("ShareReport", "Бой: победа");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Бой: победа", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.report_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountIsTheFirstGoogleOrYandexOne() throws Exception {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        // An account of any other type is ignored, so with only that one present the result is
        // null.
        accounts.addAccount(new Account("other", "com.example"));
        assertNull(js("GetUAccount"));
        accounts.addAccount(new Account("pilot", "com.yandex.passport"));
        // A Yandex account's bare name comes back with a mail domain added.
        assertEquals("pilot@yandex.ru", js("GetUAccount"));
        accounts.removeAllAccounts();
        accounts.addAccount(new Account("pilot@gmail.com", "com.google"));
        accounts.addAccount(new Account("pilot", "com.yandex.passport"));
        // With a Google account added before the Yandex one, the Google name is returned as it is,
        // already holding its domain.
        assertEquals("pilot@gmail.com", js("GetUAccount"));
    }

    @Test
    public void chatToggleWaitsForTheChatThenSwitchesViews() throws Exception {
        // The first toggle finds the chat not loaded: it shows a not-ready message and starts
        // loading the chat page in the hidden chat view.
        js("ToggleChat");
        assertEquals(app.getString(R.string.chat_not_ready), text(dialog(), R.id.msg_cont));
        assertEquals(SRV + "/rf_chat.php", last(history(chat)));
        assertFalse(chat.isShown());

        // On the second toggle the chat view replaces the game view and the chat page is told it
        // is shown; a third toggle reverses both.
        js("ToggleChat");
        assertTrue(chat.isShown());
        assertFalse(web.isShown());
        assertEquals("cht_mobshow(true)", last(scripts(chat)));
        js("ToggleChat");
        assertFalse(chat.isShown());
        assertTrue(web.isShown());
        assertEquals("cht_mobshow(false)", last(scripts(chat)));
    }
}
