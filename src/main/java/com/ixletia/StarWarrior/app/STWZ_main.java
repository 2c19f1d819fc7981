/*
 * Hosts the game's web front end in two Crosswalk views and links them to native Android UI: a
 * main view that loads the server address, and a chat view. Page scripts call the STWZ interface
 * to open native overlays for text input, rich text, selection and menus. Closing an overlay sends
 * the result back by evaluating page functions such as stwz_set_text. The resource and UI clients
 * keep server links in the app and pass other links to outside apps, run a snapshot-and-fade
 * loading screen, and turn script alerts into styled dialogs. In-app purchases run through
 * IabHelper in a fixed order: purchase, inventory query, consume, then stwz_change_dm with the
 * bought amount.
 */
package com.ixletia.StarWarrior.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletia.StarWarrior.app.util.Base64;
import com.ixletia.StarWarrior.app.util.Base64DecoderException;
import com.ixletia.StarWarrior.app.util.IabHelper;
import com.ixletia.StarWarrior.app.util.IabResult;
import com.ixletia.StarWarrior.app.util.Inventory;
import com.ixletia.StarWarrior.app.util.Purchase;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.internal.XWalkJavascriptResultInternal;
import org.xwalk.core.internal.XWalkPreferencesInternal;
import org.xwalk.core.internal.XWalkResourceClientInternal;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkUIClientInternal;
import org.xwalk.core.internal.XWalkViewInternal;

/**
 * State here is shared between the views' client callbacks and the STWZ bridge methods; bridge
 * methods that change views post their work through runOnUiThread.
 */
public class STWZ_main extends Activity{
    /**
     * Display density scale, used to turn dp sizes into pixels; at density 2.0 a 90dp menu tile
     * becomes 180 pixels.
     */
    float ddpi;

    /**
     * Server base address: decoded in onCreate, replaceable by the "GSrv" intent extra, then used
     * as the prefix for relative links and as the reference in isServerUrl.
     */
    private String GSrv = "tFD4LaHR0cDovL3N3Z2FtZS5ydQ-vD1rS";
    /**
     * Product ids are built as STWZ_DM followed by STWZ_DMT, which BuyDM sets; a dmtype of "3"
     * gives "stwz_buydm3", a key of stwz_buynm.
     */
    private String STWZ_DM = "stwz_buydm";
    private String STWZ_DMT = "";

    final Activity stwz_app = this;

    /**
     * Set when the chat page first finishes loading; until then ToggleChat reloads the chat
     * instead of showing it.
     */
    boolean chatInited = false;
    /**
     * Becomes true after the first finished main load and is reset by ShowReloadDlg; while false,
     * no snapshot is shown and load_dl is recomputed on the next finished load.
     */
    boolean webInited = false;
    /**
     * True from the start of a main-view load until the fade-out ends; while true, Back does not
     * offer the exit dialog.
     */
    boolean webload = false;

    /**
     * Request code shared by openFileChooser and onActivityResult; purchases use 10001, so the two
     * kinds of result can be told apart.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Full-screen tap catcher shown under every overlay; a tap closes the menu first, then the
     * selection box, otherwise the input box.
     */
    private FrameLayout OutClick;
    private TableLayout MenuBox;
    private LinearLayout SlcBox;
    private LinearLayout HtmlBox;
    private ImageView BgI;
    private LinearLayout WebInptBox;
    private EditText WebInpt;
    private EditText HtmlEd;
    IabHelper mHelper;
    private InputMethodManager KeyMng;

    private XWalkViewInternal web;
    private XWalkViewInternal chat;
    /**
     * Upload callback held from openFileChooser until onActivityResult, which delivers a value or
     * null and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Menu tree from the page, set only once by InitMenu; ShowMenu and MenuMakeFav read it, so it
     * must be set before they run.
     */
    private JSONArray stwz_menu;

    /**
     * Maps product id to the label shown after a purchase; the digits of a label are also the
     * amount, so " 100.000 ..." gives 100000.
     */
    private Map<String,String> stwz_buynm = new HashMap<>();

    /**
     * Delay in milliseconds before the loading snapshot fades out; 2000 for the first load, then
     * recomputed in onPageLoadStopped.
     */
    int load_dl = 2000;

    /**
     * Wires both views, the overlays and the smile strip. The server page is loaded only on a
     * fresh start; after recreation the main view comes back through onRestoreInstanceState, and
     * the keyboard is reopened if the input box is showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the inflated Crosswalk views render into a TextureView,
        // which findXWalkTextureView needs to take loading snapshots.
        XWalkPreferencesInternal.setValue(XWalkPreferencesInternal.ANIMATABLE_XWALK_VIEW, true);

        setContentView(R.layout.activity_stwz_main);

        // permitAll lets network and disk work run on the main thread without StrictMode flagging
        // it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Drop the 5-char prefix and the "-xxx" suffix before decoding
        try {
            GSrv = new String(Base64.decode(GSrv.substring(5).replaceAll("-\\w+$","")));
        } catch (Base64DecoderException e) {
            finish();
        }
        // An explicit "GSrv" intent extra overrides the decoded address.
        if (getIntent().hasExtra("GSrv")) GSrv = getIntent().getStringExtra("GSrv");

        // An empty address cannot be loaded, so the activity is ended.
        if(GSrv.isEmpty()) {
            Log.e("RFS_STWZ","Application Error");
            finish();
        }

        web = findViewById(R.id.Web);
        chat = findViewById(R.id.Chat);
        ddpi = stwz_app.getResources().getDisplayMetrics().density;
        web.setBackgroundColor(Color.TRANSPARENT);

        XWalkSettings WSets = web.getSettings();
        String mobapp = "";
        // Uses the same prefix-and-suffix stripping as the server address, yielding the tag
        // appended to both user agents.
        try {
            mobapp = new String(Base64.decode("hcD3kXVNUV1pfbW9iYXBw-fd3tx6".substring(5).replaceAll("-\\w+$","")));
        } catch (Base64DecoderException e) {
            finish();
        }

        if(mobapp.isEmpty()) {
            Log.e("RFS_STWZ","Application Error");
            finish();
        }

        // The agent becomes the engine default plus " [", the SDK level and the decoded tag; on
        // SDK 19 that is "... [19" followed by the tag. The chat view gets the same suffix without
        // the default agent.
        WSets.setUserAgentString(WSets.getUserAgentString()+" ["+Build.VERSION.SDK_INT+mobapp);
        WSets.setDatabaseEnabled(true);
        WSets.setAllowScriptsToCloseWindows(false);

        // Each view gets its own bridge object under the name "STWZ", so scripts in either view
        // reach the same native methods.
        web.addJavascriptInterface(new STWZ_JS(), "STWZ");
        web.setResourceClient(new XWalkResClnt(web));
        web.setUIClient(new XWalkUIClnt(web));
        chat.setUserAgentString("["+Build.VERSION.SDK_INT+mobapp);
        chat.addJavascriptInterface(new STWZ_JS(), "STWZ");
        chat.setResourceClient(new XWalkResClnt(chat));
        chat.setUIClient(new XWalkUIClnt(chat));
        chat.setBackgroundColor(Color.TRANSPARENT);

        OutClick = findViewById(R.id.OutClick);
        MenuBox = findViewById(R.id.MenuBox);
        SlcBox = findViewById(R.id.SlcBox);
        BgI = findViewById(R.id.BgImg);
        WebInptBox = findViewById(R.id.WebInptBox);
        WebInpt = findViewById(R.id.WebInpt);
        HtmlEd = findViewById(R.id.HtmlEdt);
        HtmlBox = findViewById(R.id.HtmlBox);
        KeyMng = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Product-id labels; each label's digit count is read back as the credited amount after
        // consumption.
        stwz_buynm.put("stwz_buydm1"," 100.000 Темной материи");
        stwz_buynm.put("stwz_buydm2"," 500.000 Темной материи");
        stwz_buynm.put("stwz_buydm3"," 1.000.000 Темной материи");
        stwz_buynm.put("stwz_buydm4"," 2.000.000 Темной материи");
        stwz_buynm.put("stwz_buydm5"," 5.000.000 Темной материи");

        WebInpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.requestFocus();
                KeyMng.showSoftInput(view, 0);
            }
        });
        // Done, Next and Go close the box and send the text to the page; returning true consumes
        // every editor action, including the others.
        WebInpt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) WebInptBoxClose();
                return true;
            }
        });
        // The order of checks decides which overlay a tap closes when several are visible; the
        // catcher itself is always hidden afterwards.
        OutClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MenuBox.isShown()) MenuBox.setVisibility(View.INVISIBLE);
                else if (SlcBox.isShown()) SlcBox.setVisibility(View.INVISIBLE);
                else WebInptBoxClose();
                view.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.OkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebInptBoxClose();
            }
        });
        findViewById(R.id.HtmlOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebInptBoxClose();
            }
        });

        LinearLayout SmlScrl = findViewById(R.id.SmileScrl);
        Resources res = stwz_app.getResources();
        // Each name maps to a drawable "smile_" plus the name, and the same name is placed into
        // the editor as an image source.
        String[] smlist = new String[] {"alien", "angel", "bad", "beer", "bigeyes", "biggrin", "break_news", "breathless", "child", "coffee", "cool", "crazy", "cry", "diablo", "dizz", "dizzstar", "dontagree", "dontknow", "drink", "facepalm", "flyer", "friend", "fuck", "getout", "good_boy", "gooff", "gowithme", "hatch", "hello", "help", "hey", "hide", "how", "idea", "ill", "king", "kiss", "kiss_girl", "later", "laugh", "look", "mad", "maybe", "mocky", "needit", "nipple", "no", "nopls", "ok", "oups", "pleased", "prepare", "read_rules", "readthis", "relax", "rlybye", "rofl", "rose", "rough", "sad", "scare", "scytheman", "secret", "shock", "shy", "shy_tongue", "sleep", "sleep_alarm", "sly", "smile", "some", "song", "sorry", "srsly", "stop", "story", "strong", "stupid", "tease", "thanks", "thereis", "threshed", "thumbup", "tongue", "umbrage", "whatask", "wink", "winner", "yeah", "yes"};
        for (String smile: smlist) {
            ImageView smimg = new ImageView(this);
            // The content description carries the smile name, so the click handler can read it
            // back without a lookup table.
            smimg.setContentDescription(smile);
            smimg.setImageResource(res.getIdentifier("smile_" + smile, "drawable", stwz_app.getPackageName()));
            smimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InsertSmile(v.getContentDescription().toString());
                }
            });
            SmlScrl.addView(smimg);
        }
        // Only a fresh start loads the server page; reloading on recreation would throw away the
        // state restored into the view.
        if (savedInstanceState == null) web.load(GSrv,null);
        else if(WebInptBox.isShown()){
            WebInpt.requestFocus();
            KeyMng.showSoftInput(WebInpt, 0);
        }
    }

    /**
     * Shows a dialog with a Reload button that cannot be dismissed, and every outcome reloads the
     * server page. Resetting webInited makes that load behave like a first load, with no snapshot
     * and a fresh load_dl.
     */
    public void ShowReloadDlg(){
        webInited = false;

        ShowDialog(getString(R.string.srv_connect_error_title), getString(R.string.srv_connect_error), 4, new XWalkJavascriptResultInternal() {
            @Override
            public void confirmWithResult(String s) {
                web.load(GSrv,null);
            }
            @Override
            public void confirm() {
                web.load(GSrv,null);
            }
            @Override
            public void cancel() {
                web.load(GSrv,null);
            }
        });
    }

    /**
     * Inserts a text marker at the cursor, turns the content into HTML, swaps the marker for an
     * img tag, strips the paragraph wrapper that Html.toHtml adds, and parses the result again
     * with HtmlImg. For example, "hi" with the cursor at 2 and smile "wink" becomes "hi<img
     * src="wink.gif" />". The image is a single character, so sel_s+1 puts the cursor right after
     * it.
     */
    public void InsertSmile(String smile){
        int sel_s = HtmlEd.getSelectionStart();
        String htx = Html.toHtml(HtmlEd.getText().insert(sel_s,"[smile]"+smile+"[/smile]"))
                .replace("[smile]","<img src=\"").replace("[/smile]",".gif\" />")
                .replace("<p dir=\"ltr\">","").replace("</p>","");
        HtmlEd.setText(Html.fromHtml(htx,new HtmlImg(),null));
        HtmlEd.setSelection(sel_s+1);
    }

    /**
     * Ending every action mode at once hides the text-selection and copy toolbars in all views and
     * editors.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        mode.finish();
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode){
        super.onActionModeFinished(mode);
    }

    /**
     * Shows the shared styled dialog. OK calls result.confirm, and Back or Close call
     * result.cancel; result may be null. An empty title keeps the layout's default title, and the
     * message is rendered as HTML. Type values other than those handled below give a plain
     * single-button dialog.
     */
    public void ShowDialog(String title, String message, final int type, final XWalkJavascriptResultInternal result){
        final Dialog dlg = new Dialog(stwz_app);
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dlg.setContentView(R.layout.stwz_dialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView Msg = dlg.findViewById(R.id.msg_cont);
        TextView MTitle = dlg.findViewById(R.id.msg_title);
        Button OkBtn = dlg.findViewById(R.id.msg_OkBtn);
        Button ClsBtn = dlg.findViewById(R.id.msg_CloseBtn);

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dlg.dismiss();
                if (result != null)  result.cancel();
            }
        });

        if(!title.isEmpty()) MTitle.setText(title);
        Msg.setText(Html.fromHtml(message));
        Msg.setMovementMethod(new ScrollingMovementMethod());
        OkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if (result!=null) result.confirm();
            }
        });

        // 1: yes/no, 3: red error style, 4: reload prompt
        if(type==1) {
            ClsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    if (result != null) result.cancel();
                }
            });
            ClsBtn.setVisibility(View.VISIBLE);
            OkBtn.setText(R.string.yes);
        }

        if(type==3){
            dlg.findViewById(R.id.dlg_bg).setBackgroundResource(R.drawable.stwz_msg_bg_red);
            OkBtn.setBackgroundResource(R.drawable.stwz_msg_btn_red);
        }

        if(type==4) {
            OkBtn.setText(R.string.Reload);
            dlg.setCancelable(false);
        }
        dlg.show();
    }

    /**
     * Reads the media DATA column for the URI; if the resolver returns no cursor, the URI's own
     * path is used.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) return contentUri.getPath();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==FILECHOOSER_RESULTCODE){
            if (mUploadMessage != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                if(result!=null){
                    if(result.toString().startsWith("file://")) result = Uri.parse(getRealPathFromURI(this,result));
                    mUploadMessage.onReceiveValue(result);
                } else mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        } else if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prepares editor HTML for a single-quoted JavaScript string: it strips paragraph wrappers and
     * newlines and replaces apostrophes with the [qt] marker, so the literal cannot end early.
     */
    public String HtmlClear(String text){
        return text
                .replace("<p dir=\"ltr\">","")
                .replace("</p>","")
                .replace("'","[qt]")
                .replace("\n","");
    }

    /**
     * The rich-text box sends its HTML to the chat view; otherwise the plain input text goes to
     * the main view. Both paths hide the keyboard and the overlay.
     */
    public void WebInptBoxClose(){
        if(HtmlBox.isShown()){
            KeyMng.hideSoftInputFromWindow(HtmlEd.getWindowToken(), 0);
            chat.evaluateJavascript("stwz_set_text('" + HtmlClear(Html.toHtml(HtmlEd.getText())) + "');", null);
            HtmlBox.setVisibility(View.INVISIBLE);
            OutClick.setVisibility(View.INVISIBLE);
        } else {
            KeyMng.hideSoftInputFromWindow(WebInpt.getWindowToken(), 0);
            web.evaluateJavascript("stwz_set_text('" + WebInpt.getText().toString().replace("'","[qt]") + "');", null);
            WebInptBox.setVisibility(View.INVISIBLE);
            OutClick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With a null view, or a view that has no link in its content description, builds a menu
     * level; a view that carries a link navigates instead.
     */
    public void ShowMenu(View v){
        String mGo = v==null ? "" : v.getContentDescription().toString();
        if(mGo.isEmpty()){
            TableRow MCont1 = findViewById(R.id.MCont_1);
            TableRow MCont2 = findViewById(R.id.MCont_2);

            // A clicked item's tag is its id, so that id becomes the parent filter for the next
            // level; null starts at "_root".
            String mLevel = v!=null ? v.getTag().toString() : "_root";
            int mCnt=0;

            MCont1.removeAllViews();
            MCont2.removeAllViews();

            LayoutInflater factory = LayoutInflater.from(stwz_app);
            // Every tile is 90dp square, converted with the display density.
            LinearLayout.LayoutParams mSize = new LinearLayout.LayoutParams((int)(90*ddpi), (int)(90*ddpi));

            // Below the root, a Back tile tagged "_root" comes first and counts toward the row
            // split.
            if (!mLevel.equals("_root")) {
                LinearLayout miBox = (LinearLayout)factory.inflate(R.layout.menu_item, null);
                FrameLayout mItem = miBox.findViewById(R.id.ItemBox);
                mItem.setLayoutParams(mSize);
                mItem.setTag("_root");
                ((TextView)miBox.findViewById(R.id.ItemName)).setText(R.string.back);
                ((ImageView)miBox.findViewById(R.id.ItemIcon)).setImageResource(R.drawable.menu_back_btn);
                MCont1.addView(miBox);
                mCnt++;
            }

            for (int mInd=0; mInd < stwz_menu.length(); mInd++) {
                JSONObject mData = stwz_menu.optJSONObject(mInd);
                // Items are kept when their "parent" matches the level; entries without a parent
                // give "", so they never match "_root".
                if (mData.optString("parent").equals(mLevel)) {
                    LinearLayout miBox = (LinearLayout)factory.inflate(R.layout.menu_item, null);

                    String mid = mData.optString("id");
                    FrameLayout mItem = miBox.findViewById(R.id.ItemBox);
                    ((TextView)miBox.findViewById(R.id.ItemName)).setText(mData.optString("name"));
                    ((ImageView)miBox.findViewById(R.id.ItemIcon)).setImageResource(stwz_app.getResources().getIdentifier(mid, "drawable", stwz_app.getPackageName()));
                    mItem.setTag(mid);
                    mItem.setLayoutParams(mSize);

                    String mLink = mData.optString("link");
                    // Only items with a link get a content description and a favourite toggle, so
                    // items without a link open submenus.
                    if(!mLink.isEmpty()) {
                        mItem.setContentDescription(mLink);

                        ImageView mFav = mItem.findViewById(R.id.ItemFav);
                        mFav.setVisibility(View.VISIBLE);
                        if(mData.optBoolean("fav")) {
                            mFav.setContentDescription("active");
                            mFav.setImageResource(R.drawable.fav_btn_a);
                        }
                    }

                    // The first six tiles go in the top row and the rest in the second; in a
                    // submenu, Back plus five items fill the top row and the sixth item moves
                    // down.
                    if(mCnt<6)MCont1.addView(miBox);
                    else MCont2.addView(miBox);
                    mCnt++;
                }
            }
            // Only the root level opens the menu box; sub-levels rebuild inside the box that is
            // already showing.
            if(mLevel.equals("_root")){
                MenuBox.setVisibility(View.VISIBLE);
                OutClick.setVisibility(View.VISIBLE);
            }
        } else {
            MenuBox.setVisibility(View.INVISIBLE);
            OutClick.setVisibility(View.INVISIBLE);
            // A logout link asks to confirm exiting the app instead of loading the page.
            if(mGo.contains("logout.php")){
                ShowDialog(getString(R.string.exit), getString(R.string.confirm_exit), 1, new XWalkJavascriptResultInternal() {
                    @Override
                    public void confirmWithResult(String s) {
                        finish();
                    }
                    @Override
                    public void confirm() {
                        finish();
                    }
                    @Override
                    public void cancel() {
                    }
                });
            }else {
                // Absolute links load as they are; others are appended to the server, so
                // "overview.php" becomes GSrv + "/overview.php".
                web.load(mGo.contains("http://")||mGo.contains("https://") ? mGo : GSrv+"/"+mGo, null);
            }
        }
    }

    /**
     * The toggle's parent tile holds the item link in its description and the id in its tag. The
     * toggle flips the icon, tells the page through stwz_make_mfav, then updates the stored menu
     * so a rebuilt menu shows the new state.
     */
    public void MenuMakeFav(View v){
        boolean mAct;
        String mLink = ((View)v.getParent()).getContentDescription().toString();
        String mId = ((View)v.getParent()).getTag().toString();
        mAct = v.getContentDescription().toString().equals("active");

        if(mAct) {
            ((ImageView)v).setImageResource(R.drawable.fav_btn);
            v.setContentDescription("inactive");
            web.evaluateJavascript("stwz_make_mfav('" + mLink + "', '" + mId + "', false)", null);
        } else {
            ((ImageView)v).setImageResource(R.drawable.fav_btn_a);
            v.setContentDescription("active");
            web.evaluateJavascript("stwz_make_mfav('" + mLink + "', '" + mId + "', true)", null);
        }
        for (int mInd=0; mInd < stwz_menu.length(); mInd++) {
            // Matching uses the entry's JSON text, so any entry whose text contains the link is
            // updated, such as one whose link adds a query string to it.
            if(stwz_menu.optString(mInd).contains(mLink)) {
                try {
                    JSONObject mData = stwz_menu.optJSONObject(mInd);
                    mData.put("fav",!mAct);
                    stwz_menu.put(mInd,mData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A billing helper is created and set up on each start; the setup result is only logged, and
     * purchase calls depend on setup having succeeded.
     */
    @Override
    protected void onStart(){
        super.onStart();
        String GPKey = "MIIBITUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFwcElUNG4yTXV5UzE3aXNaVTNURnc0OEJBbUE3NlpIbE94Um43L2V5YXo0R054V0NZQlIrRDQ1WFR6OUhEakUzOTArV1VmVUhtUy8vU0psWDM5MlpDd3dOUHBSekhlRWpMd05TdGx5Vnd5aEJNYzB2a1JjSDZqRmpCUFIxR2tQcTJ1Ujg2azFGL0RzZTFRY1MzUUhBY2puRFpna1haRWY4MXoyaTlHU3JZUlhCU0dWcXVlaXByRGRJSE9sc1NCa25BRXFmNi9TdUEyUTBtOUs2bWRGNFBsMG0zUFc3V2xQQ0FpY0NTSTBSYjZqZHFHQkpmcHNKMXdSdWYzckxDRUpNNENoUXpVODg5L1AwRy83MjN6TC8yRjhkT3lCZGNkRjJjSHJpS3czYUNld1RCcXhtLzNFWENUUm90bTRCdDBVMGdTWVVtSjZzbmI2b3VMZnFzQWI2WlFJREFRQUI=";
        try {
            // The first five characters are skipped before decoding; if decoding fails, the
            // original string is passed to the helper unchanged.
            GPKey = new String(Base64.decode(GPKey.substring(5)));
        }catch (Base64DecoderException e){
            Log.e("RFS_STWZ","Can't get key");
        }

        mHelper = new IabHelper(this, GPKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) Log.i("RFS_STWZ", "In-app Billing setup failed: " + result);
                else Log.i("RFS_STWZ", "In-app Billing is ready!");
            }
        });
    }

    /**
     * Starts the query–consume chain; consumption comes after the inventory listener runs.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * Response 7 is the billing "already owned" code, so the owned item is consumed to free it.
     * -1005 and -1003 are the helper's cancel and verification-failure codes. A successful
     * purchase proceeds only for known product ids.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                if (result.getResponse() == 7) {
                    Log.i("RFS_STWZ", result.getMessage());
                    Toast.makeText(stwz_app, getString(R.string.purchase_owned), Toast.LENGTH_LONG).show();
                    consumeItem();
                } else if (result.getResponse() == -1005 || result.getResponse() == -1003) {
                    Toast.makeText(stwz_app, getString(R.string.purchase_failed) + " [1]", Toast.LENGTH_LONG).show();
                    Log.i("RFS_STWZ", result.getMessage());
                } else {
                    Log.i("RFS_STWZ", "Purchase Error: " + result.getMessage());
                }
            } else {
                if (stwz_buynm.containsKey(purchase.getSku())) consumeItem();
            }
        }
    };

    /**
     * Consumes the purchase for the product id from the latest BuyDM call, since STWZ_DMT still
     * holds that suffix.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) Log.i("RFS_STWZ", "Inventory Finish Error: " + result.getMessage());
            else {
                Log.i("RFS_STWZ", "Inventory Finish: " + result.getMessage());
                mHelper.consumeAsync(inventory.getPurchase(STWZ_DM+STWZ_DMT), mConsumeFinishedListener);
            }
        }
    };

    /**
     * After a successful consume, the label's digits become the amount; "stwz_buydm2" gives "
     * 500.000 ..." and then stwz_change_dm(500000). The page call is posted to the UI thread, and
     * the toast shows the label.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.i("RFS_STWZ", "Consume Finished");
                String pResult;
                if (stwz_buynm.containsKey(purchase.getSku())) pResult = stwz_buynm.get(purchase.getSku());
                else pResult = "error";
                if(!pResult.equals("error")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.evaluateJavascript("stwz_change_dm("+ pResult.replaceAll("[^\\d]","") +")",null);
                        }
                    });
                    Toast.makeText(stwz_app, getString(R.string.purchase_success) + pResult, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(stwz_app, getString(R.string.purchase_failed) + " [2]", Toast.LENGTH_LONG).show();
            } else Log.i("RFS_STWZ", "Consume Finish Error: " + result.getMessage());
        }
    };

    /**
     * Only the main view's state is saved; the chat view is rebuilt from scratch.
     */
    @Override
    protected void onSaveInstanceState(final @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final @NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        web.restoreState(savedInstanceState);
    }

    /**
     * Pausing timers and hiding the main view stops page scripts from running while the activity
     * is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(web!=null)
        {
            web.pauseTimers();
            web.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(web!=null)
        {
            web.resumeTimers();
            web.onShow();
        }
    }

    /**
     * Both views and the billing helper are released; clearing mHelper after dispose leaves no
     * stale reference behind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (web != null) web.onDestroy();
        if (chat != null) chat.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * One client class serves both views; callbacks compare the view id to treat the main view and
     * the chat view differently.
     */
    class XWalkUIClnt extends XWalkUIClientInternal {
        XWalkUIClnt(XWalkViewInternal view) {
            super(view);
        }

        /**
         * Depth-first search for the first TextureView whose parent's class name contains "XWalk",
         * so the engine's render surface is found rather than some other texture view; returns
         * null if there is none.
         */
        public TextureView findXWalkTextureView(ViewGroup group) {
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextureView) {
                    boolean isRightKindOfParent = child.getParent().getClass().toString().contains("XWalk");
                    if (isRightKindOfParent)  return (TextureView) child;
                } else if (child instanceof ViewGroup) {
                    TextureView textureView = findXWalkTextureView((ViewGroup) child);
                    if (textureView != null)  return textureView;
                }
            }
            return null;
        }

        /**
         * Back on key-down, with no load running and no history to go back to, shows the exit
         * confirmation and consumes the key. In all other cases false is returned, so the view
         * handles the key normally.
         */
        @Override
        public boolean shouldOverrideKeyEvent(XWalkViewInternal view, KeyEvent event) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !webload && !web.getNavigationHistory().canGoBack()) {
                ShowDialog(getString(R.string.exit), getString(R.string.confirm_exit), 1, new XWalkJavascriptResultInternal() {
                    @Override
                    public void confirmWithResult(String s) {
                        finish();
                    }
                    @Override
                    public void confirm() {
                        finish();
                    }
                    @Override
                    public void cancel() {
                    }
                });
                return true;
            } else return false;
        }

        @Override
        public void onPageLoadStarted(XWalkViewInternal view, String url) {
            // Only main-view loads drive the loading screen; chat loads run unseen.
            if(view.getId()==R.id.Web) {
               webload = true;
                if(webInited){
                    // Show a snapshot of the current page while the next one loads
                    BgI.setImageBitmap(findXWalkTextureView(view).getBitmap());
                    BgI.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.LoadBar).setVisibility(View.VISIBLE);
            }
        }

        /**
         * A finished main load schedules a fade of the snapshot after load_dl milliseconds. The
         * load bar goes when the fade starts, and webload clears when it ends. A load that stops
         * unfinished hides the load bar straight away.
         */
        @Override
        public void onPageLoadStopped(XWalkViewInternal view, String url, LoadStatusInternal status) {
            if(view.getId()==R.id.Web) {
                if(status==LoadStatusInternal.FINISHED) {
                    BgI.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation FdOut = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_out);
                            FdOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    findViewById(R.id.LoadBar).setVisibility(View.INVISIBLE);
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    BgI.setVisibility(View.INVISIBLE);
                                    webload = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            BgI.startAnimation(FdOut);
                        }
                    }, load_dl);

                    if(!webInited) {
                        webInited = true;
                        // The first finished load sets the delay: below API 17 it is (19 −
                        // SDK)·250 + 1000 ms, so API 16 gives 1750 ms; otherwise 1000 ms.
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) load_dl=(Build.VERSION_CODES.KITKAT-Build.VERSION.SDK_INT)*250+1000;
                        else load_dl = 1000;
                        // Fixes the main view to its current pixel size, so it no longer follows
                        // its parent's size.
                        web.setLayoutParams(new FrameLayout.LayoutParams(web.getWidth(), web.getHeight()));
                    }

                    // The chat starts loading once the main page reaches an overview.php address,
                    // and only until the chat has finished loading once.
                    if(url.contains("overview.php") && !chatInited) chat.load(GSrv+"/rf_chat.php",null);

                } else findViewById(R.id.LoadBar).setVisibility(View.INVISIBLE);
            } else if(status==LoadStatusInternal.FINISHED){
                chatInited = true;
                chat.setVisibility(View.INVISIBLE);
                chat.setLayoutParams(new FrameLayout.LayoutParams(web.getWidth(), web.getHeight()));
            }
        }

        /**
         * Handles the first two message kinds (alert and confirm) with the native dialog. Optional
         * "capt=...|" and "type=...|" markers set the title and dialog type and are removed from
         * the text: "capt=Title|type=3|Oops" shows "Oops" in red under "Title". Without a type
         * marker, a confirm maps to type 1, the yes/no dialog.
         */
        @Override
        public boolean onJavascriptModalDialog(XWalkViewInternal view, JavascriptMessageTypeInternal type, String url, String message, String defaultValue, XWalkJavascriptResultInternal result) {
            if (type.ordinal()==0 || type.ordinal()==1){
                Matcher MsgData = Pattern.compile("capt=([^|]+)\\|").matcher(message);
                String capt = MsgData.find() ? MsgData.group(1) : "";
                MsgData = Pattern.compile("type=([^|]+)\\|").matcher(message);
                int dlgType = MsgData.find() ? Integer.parseInt(MsgData.group(1)) : type.ordinal();
                String text = message.replaceAll("(capt=[^|]+\\|)|(type=[^|]+\\|)","");
                ShowDialog(capt, text, dlgType, result);
            }
            return false;
        }

        /**
         * Keeps the page's callback and opens a chooser for images; the pick comes back through
         * onActivityResult with FILECHOOSER_RESULTCODE.
         */
        @Override
        public void openFileChooser(XWalkViewInternal view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            mUploadMessage = uploadFile;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            stwz_app.startActivityForResult(Intent.createChooser(i, getString(R.string.select_file)),FILECHOOSER_RESULTCODE);
        }
    }

    /**
     * Keeps server pages inside the views and sends other URLs to outside apps.
     */
    class XWalkResClnt extends XWalkResourceClientInternal {
        XWalkResClnt(XWalkViewInternal view) {
            super(view);
        }

        private boolean isServerUrl(String url) {
            if (url == null || url.length() < GSrv.length() || !url.regionMatches(true, 0, GSrv, 0, GSrv.length())) return false;
            if (url.length() == GSrv.length() || GSrv.endsWith("/")) return true;
            char next = url.charAt(GSrv.length());
            return next == '/' || next == '?' || next == '#';
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkViewInternal view, String url) {
            // Server links opened from the chat, other than the chat page itself, are shown in the
            // main view and the chat is hidden.
            if (view.getId()==R.id.Chat && !url.equals(GSrv+"/rf_chat.php") && isServerUrl(url)){
                chat.evaluateJavascript("cht_mobshow(false)",null);
                web.setVisibility(View.VISIBLE);
                chat.setVisibility(View.INVISIBLE);
                web.load(url, null);
                return true;
            }
            // Server URLs load in place; anything else goes to an outside app through ACTION_VIEW.
            if (isServerUrl(url)) return false;
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        /**
         * The certificate error is logged and false is returned, so the load does not go ahead.
         */
        @Override
        public void onReceivedSslError(XWalkViewInternal view, ValueCallback<Boolean> callback, SslError error) {
            Log.i("RFS_STWZ","Get SSL Error - "+error.toString());
            callback.onReceiveValue(false);
        }

        /**
         * Error code -1 retries the failing URL in the same view; any other code shows the reload
         * dialog, which reloads the main view's server page.
         */
        @Override
        public void onReceivedLoadError(XWalkViewInternal view, int errorCode, String description, String failingUrl) {
            if(errorCode==-1){
                Log.i("RFS_STWZ","File Load Error");
                view.load(failingUrl,"");
            } else {
                Log.i("RFS_STWZ", "Get Load Error");
                ShowReloadDlg();
            }
        }
    }

    /**
     * Turns an img source back into its smile drawable by stripping ".gif" and adding "smile_", so
     * "wink.gif" becomes smile_wink. The bounds are set to the drawable's own size, or the span
     * would draw at zero size.
     */
    private class HtmlImg implements Html.ImageGetter  {
        public Drawable getDrawable (String source) {
            Drawable d = getResources().getDrawable(stwz_app.getResources().getIdentifier("smile_" + source.replace(".gif",""), "drawable", stwz_app.getPackageName()));
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    }

    // Caps numeric input at the max stored in the content description as "min:max"
    protected TextWatcher InputMinMax = new TextWatcher() {
        // Only the upper limit is checked here. A value above max is replaced by max and the
        // cursor moves to the end; with max 500, typing 9999 gives 500. The setText call triggers
        // the watcher again, but the value now equals max, so it stops there.
        @Override
        public void afterTextChanged(Editable s) {
            if(s.length()>0){
                long max = Long.parseLong(WebInpt.getContentDescription().toString().split(":")[1]);
                long input = Long.parseLong(s.toString());
                if(input>max) {
                    WebInpt.setText(String.valueOf(max));
                    WebInpt.setSelection(WebInpt.length());
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Native methods called from page scripts in either view under the name STWZ.
     */
    private class STWZ_JS {
        @JavascriptInterface
        public void BuyDM(final String userid, final String usernm, final String dmtype){
            // The suffix is stored because the inventory step later rebuilds the product id from
            // it. The developer payload is "userid:usernm:dmtype", and 10001 brings the result
            // back through onActivityResult to the helper.
            STWZ_DMT = dmtype;
            mHelper.launchPurchaseFlow(stwz_app, STWZ_DM+STWZ_DMT, 10001, mPurchaseFinishedListener, userid + ":" + usernm + ":" + dmtype);
        }

        /**
         * Reconfigures the shared input box for each call: it removes the clamp watcher, restores
         * single-line display, and applies a length limit where 0 means 1000. A password type
         * masks the text, a number type with min different from max stores "min:max" and adds the
         * clamp, and any other type accepts free text.
         */
        @JavascriptInterface
        public void ShowInputBox(final String text, final String caption, final String type, final long min, final long max, final int maxlen){
            stwz_app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OutClick.setVisibility(View.VISIBLE);
                    WebInpt.removeTextChangedListener(InputMinMax);
                    WebInpt.setTransformationMethod(new SingleLineTransformationMethod());
                    WebInpt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen==0 ? 1000 : maxlen)});
                    WebInpt.setText(text);
                    switch (type){
                        case "password":
                            WebInpt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            WebInpt.setTransformationMethod(new PasswordTransformationMethod());
                            break;
                        case "number":
                            WebInpt.setInputType(InputType.TYPE_CLASS_NUMBER);
                            if(min!=max) {
                                WebInpt.setContentDescription(min+":"+max);
                                WebInpt.addTextChangedListener(InputMinMax);
                            }
                            break;
                        default:
                            WebInpt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    }
                    ((TextView) findViewById(R.id.WebInptLab)).setText(caption);
                    WebInptBox.setVisibility(View.VISIBLE);
                    WebInpt.requestFocus();
                    KeyMng.showSoftInput(WebInpt, 0);
                }
            });
        }

        /**
         * The HTML is parsed with smile images and the cursor placed at the end; closing the box
         * sends the edited HTML to the chat view.
         */
        @JavascriptInterface
        public void ShowHtmlBox(final String text){
            stwz_app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OutClick.setVisibility(View.VISIBLE);
                    HtmlEd.setText(Html.fromHtml(text,new HtmlImg(),null));
                    HtmlEd.setSelection(HtmlEd.length());
                    HtmlBox.setVisibility(View.VISIBLE);
                    HtmlEd.requestFocus();
                    KeyMng.showSoftInput(HtmlEd, 0);
                }
            });
        }

        /**
         * Only the first call takes effect; later menus are ignored, and invalid JSON throws back
         * to the caller.
         */
        @JavascriptInterface
        public void InitMenu(final String menu) throws JSONException {
            if (stwz_menu==null) stwz_menu = new JSONArray(menu);
        }

        /**
         * Copies the given report text to the clipboard and confirms with a toast.
         */
        @JavascriptInterface
        public void ShareReport(final String btlrep){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", btlrep);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(stwz_app, R.string.report_copied, Toast.LENGTH_LONG).show();
        }

        /**
         * Asks for confirmation; only confirming ends the activity.
         */
        @JavascriptInterface
        public void ExitApp(){
            ShowDialog(getString(R.string.exit), getString(R.string.confirm_exit), 1, new XWalkJavascriptResultInternal() {
                @Override
                public void confirmWithResult(String s) {
                    finish();
                }
                @Override
                public void confirm() {
                    finish();
                }
                @Override
                public void cancel() {
                }
            });
        }

        /**
         * Opens the root menu level on the UI thread.
         */
        @JavascriptInterface
        public void ShowMainMenu(){
            stwz_app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowMenu(null);
                }
            });
        }

        /**
         * Expects a JSON array of objects with "value" and "name"; the item whose value equals sel
         * gets the active background. A tap sends that value to stwz_slc_change and closes the
         * box; a parse error is printed and nothing is shown.
         */
        @JavascriptInterface
        public void ShowSlcBox(final String title, final String sel, final String slc_items) throws JSONException {
            stwz_app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray sItems = new JSONArray(slc_items);
                        LinearLayout SCnt = findViewById(R.id.slc_cont);
                        SCnt.removeAllViews();
                        ((TextView) findViewById(R.id.slc_capt)).setText(title);
                        for (int sInd = 0; sInd < sItems.length(); sInd++) {
                            String sVal = sItems.optJSONObject(sInd).optString("value");
                            String sName = sItems.optJSONObject(sInd).optString("name");
                            TextView sItem = new TextView(stwz_app);
                            sItem.setContentDescription(sVal);
                            sItem.setText(sName);
                            sItem.setTextColor(Color.WHITE);
                            sItem.setShadowLayer(3,0,0,Color.BLACK);
                            sItem.setPadding(0, (int) (15 * ddpi), 0, (int) (15 * ddpi));
                            sItem.setBackgroundResource(sVal.equals(sel) ? R.drawable.stwz_slc_item_bg_active : R.drawable.stwz_slc_item_bg);
                            sItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    web.evaluateJavascript("stwz_slc_change('" + v.getContentDescription() + "')", null);
                                    OutClick.setVisibility(View.INVISIBLE);
                                    SlcBox.setVisibility(View.INVISIBLE);
                                }
                            });
                            SCnt.addView(sItem, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        OutClick.setVisibility(View.VISIBLE);
                        SlcBox.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns the name of the first device account whose type is one of the two handled; for
         * the second type a fixed mail domain is appended. Returns null when no account matches.
         */
        @JavascriptInterface
        public String GetUAccount() {
            String uacc = null;
            AccountManager accmng = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);
            Account[] acclist = accmng.getAccounts();
            if (acclist.length>0)
                for (Account account : acclist) {
                    switch (account.type) {
                        case "com.google":
                            uacc = account.name;
                            break;
                        case "com.yandex.passport":
                            uacc = account.name + "@yandex.ru";
                            break;
                    }
                    if (uacc != null) break;
                }
            return uacc;
        }

        /**
         * When the chat is ready, swaps which view is visible and tells the chat page through
         * cht_mobshow. Otherwise it shows a notice and starts a fresh chat load, stopping any load
         * already running.
         */
        @JavascriptInterface
        public void ToggleChat(){
            stwz_app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(chatInited) {
                        if(chat.isShown()){
                            chat.evaluateJavascript("cht_mobshow(false)",null);
                            web.setVisibility(View.VISIBLE);
                            chat.setVisibility(View.INVISIBLE);
                        }else {
                            chat.setVisibility(View.VISIBLE);
                            chat.evaluateJavascript("cht_mobshow(true)",null);
                            web.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        ShowDialog(getString(R.string.chat),getString(R.string.chat_not_ready),0,null);
                        chat.stopLoading();
                        chat.load(GSrv+"/rf_chat.php",null);
                    }
                }
            });
        }
    }
}
