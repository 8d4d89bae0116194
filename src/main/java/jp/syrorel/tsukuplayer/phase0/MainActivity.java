/*
 * Hosts a full-screen WebView with an on-screen d-pad and four action buttons that turn touches
 * into key presses for the page. onCreate sets up the WebView and asks the subclass hooks for the
 * URL and clients. It then builds the overlay and moves the overlay's margins by the system-bar
 * insets. Each button press calls sendKey, which sends either a native KeyEvent or a synthetic DOM
 * keyboard event, depending on the mode toggle. Any touch on the WebView or a button also asks the
 * page to resume its audio.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * 内蔵アセット（assets/index.html）を WebView に読み込むテスト画面。
 *
 * 十字キーとボタンの画面オーバーレイを持ち、押されたキーをネイティブ KeyEvent か
 * JS の合成キーイベントで WebView に送る。継承先は読み込む URL、クライアント、
 * オーバーレイの装飾を差し込める。
 */
public class MainActivity extends Activity {

    private WebView webView;
    /**
     * False sends native Android KeyEvents. True sends JS-built KeyboardEvents. Only the top-right
     * toggle changes it.
     */
    private boolean jsKeyMode = false;
    /**
     * Stays 1 until onCreate sets it after setContentView. The insets listener reads it.
     */
    private int dpPx = 1;
    private View padView;
    private View actionsView;
    private View modeView;

    // WebView へ送る標準（Web）のキーコード。
    private static final int WEB_LEFT = 37, WEB_UP = 38, WEB_RIGHT = 39, WEB_DOWN = 40;
    private static final int WEB_C = 67, WEB_X = 88, WEB_Z = 90, WEB_SHIFT = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 常時点灯（プレイ中に画面が落ちないように）。
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        // File pages may read other file URLs but not pages from other origins.
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(false); // タップ前でも音・動画を出す
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 継承先がクライアントを差し込めるようにする。
        WebViewClient wc = createWebViewClient();
        if (wc != null) webView.setWebViewClient(wc);
        WebChromeClient cc = createWebChromeClient();
        if (cc != null) webView.setWebChromeClient(cc);

        // WebView に指が触れたらページ側の音再開フックを呼ぶ。
        // false を返し、タッチイベントの配送そのものには触らない。
        webView.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pokeAudioContexts();
            }
            return false;
        });

        webView.loadUrl(initialUrl());
        webView.requestFocus();

        // 左下 十字キー / 右下 ボタン（2×2: Shift・X上／C・Z下）/ 右上 KEYトグル。
        buildOverlay(root);

        setContentView(root);

        // Whole-number density, set before requestApplyInsets so the listener's first run has it.
        dpPx = (int) (getResources().getDisplayMetrics().density);

        // システムバー等のインセットぶん、オーバーレイの余白を広げる。
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l = insets.getSystemWindowInsetLeft();
            int t = insets.getSystemWindowInsetTop();
            int r = insets.getSystemWindowInsetRight();
            int b = insets.getSystemWindowInsetBottom();
            if (padView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) padView.getLayoutParams();
                // Each margin is the overlay's base spacing plus the inset. With dpPx 3 and a
                // bottom inset of 48 px, the pad sits 36 + 48 = 84 px above the bottom.
                lp.setMargins(12 * dpPx + l, 0, 0, 12 * dpPx + b);
                padView.requestLayout();
            }
            if (actionsView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) actionsView.getLayoutParams();
                lp.setMargins(0, 0, 16 * dpPx + r, 12 * dpPx + b);
                actionsView.requestLayout();
            }
            if (modeView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) modeView.getLayoutParams();
                lp.setMargins(0, 8 * dpPx + t, 8 * dpPx + r, 0);
                modeView.requestLayout();
            }
            // The insets are returned as they came, so the WebView still gets them too.
            return insets;
        });
        root.requestApplyInsets();
    }

    // ---- 継承先が差し込む部分 -----------------------------------------------------

    /** WebView に読み込む URL（デフォルト：assets/index.html）。 */
    protected String initialUrl() {
        return "file:///android_asset/index.html";
    }

    /** 継承先が WebViewClient を差し込むためのフック（デフォルトは null＝設定しない）。 */
    protected WebViewClient createWebViewClient() {
        return null;
    }

    /** 継承先が WebChromeClient を差し込むためのフック（デフォルトは null＝設定しない）。 */
    protected WebChromeClient createWebChromeClient() {
        return null;
    }

    /** WebView 内で JS を評価する（evaluateJavascript ラッパー）。WebView が無ければ null を返す。 */
    protected void evaluatePageJs(String js, ValueCallback<String> callback) {
        if (webView == null) {
            // With no WebView the callback still fires once, with null, so callers waiting on it
            // are not left hanging.
            if (callback != null) callback.onReceiveValue(null);
            return;
        }
        webView.evaluateJavascript(js, callback);
    }

    /**
     * ページが window.__tsukuResumeAudio を用意していれば呼び、音を再開させる。
     * 用意されていない時は何もしない。
     */
    private void pokeAudioContexts() {
        if (webView == null) return;
        webView.evaluateJavascript(
                "(function(){try{if(window.__tsukuResumeAudio)window.__tsukuResumeAudio();}catch(e){}})();",
                null);
    }

    /** オーバーレイ構築の末尾に呼ばれるフック。 */
    protected void decorateOverlay(FrameLayout root) {
        // デフォルトは何もしない。
    }

    // ---- オーバーレイ UI ----------------------------------------------------------

    private void buildOverlay(FrameLayout root) {
        int btnBg = Color.argb(110, 40, 44, 60);
        int dp = (int) getResources().getDisplayMetrics().density;

        // 左下：十字キー（上・下・左・右）。
        FrameLayout pad = new FrameLayout(this);
        // The pad is a 3×3 grid of cells with only the middle edge cells used. At dp 3 a cell is
        // 180 px and the pad is 540 px square.
        int cell = 60 * dp;
        // 上
        addKeyButton(pad, "▲", KeyEvent.KEYCODE_DPAD_UP, WEB_UP, "ArrowUp", btnBg, cell,
                /*left*/ cell, /*top*/ 0);
        // 下
        addKeyButton(pad, "▼", KeyEvent.KEYCODE_DPAD_DOWN, WEB_DOWN, "ArrowDown", btnBg, cell,
                /*left*/ cell, /*top*/ cell * 2);
        // 左
        addKeyButton(pad, "◀", KeyEvent.KEYCODE_DPAD_LEFT, WEB_LEFT, "ArrowLeft", btnBg, cell,
                /*left*/ 0, /*top*/ cell);
        // 右
        addKeyButton(pad, "▶", KeyEvent.KEYCODE_DPAD_RIGHT, WEB_RIGHT, "ArrowRight", btnBg, cell,
                /*left*/ cell * 2, /*top*/ cell);
        FrameLayout.LayoutParams padLp = new FrameLayout.LayoutParams(
                cell * 3, cell * 3);
        padLp.gravity = Gravity.START | Gravity.BOTTOM;
        padLp.setMargins(12 * dp, 0, 0, 12 * dp);
        root.addView(pad, padLp);
        padView = pad;

        // 右下：ボタン 2×2（Shift 左上／X 右上／C 左下／Z 右下）。
        FrameLayout actions = new FrameLayout(this);
        // The actions block is 2 × 66 + 10 = 142 dp on each side, and the second column and row
        // start at 76 dp.
        int aCell = 66 * dp;     // ボタン 1 個の大きさ
        int aGap = 10 * dp;      // 列・行のすき間
        addKeyButton(actions, "Shift", KeyEvent.KEYCODE_SHIFT_LEFT, WEB_SHIFT, "Shift", btnBg, aCell, 0, 0); // 左上
        addKeyButton(actions, "X", KeyEvent.KEYCODE_X, WEB_X, "x", btnBg, aCell, aCell + aGap, 0);            // 右上
        addKeyButton(actions, "C", KeyEvent.KEYCODE_C, WEB_C, "c", btnBg, aCell, 0, aCell + aGap);            // 左下
        addKeyButton(actions, "Z", KeyEvent.KEYCODE_Z, WEB_Z, "z", btnBg, aCell, aCell + aGap, aCell + aGap); // 右下
        FrameLayout.LayoutParams actLp = new FrameLayout.LayoutParams(
                aCell * 2 + aGap, aCell * 2 + aGap);
        actLp.gravity = Gravity.END | Gravity.BOTTOM;
        actLp.setMargins(0, 0, 16 * dp, 12 * dp);
        root.addView(actions, actLp);
        actionsView = actions;

        // 右上：キー送出方法トグル（ネイティブ KeyEvent と JS への直接 dispatch を切り替える）。
        Button mode = new Button(this);
        mode.setText("KEY: NATIVE");
        mode.setTextSize(10);
        mode.setTextColor(Color.WHITE);
        mode.setBackgroundColor(Color.argb(120, 20, 20, 20));
        mode.setFocusable(false);
        mode.setOnClickListener(v -> {
            // Flipping the mode while a key is held sends the later release by the other path, so
            // the page may never see it.
            jsKeyMode = !jsKeyMode;
            mode.setText(jsKeyMode ? "KEY: JS" : "KEY: NATIVE");
            pokeAudioContexts();
            // フォーカスを WebView に戻す。
            webView.requestFocus();
        });
        FrameLayout.LayoutParams modeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        modeLp.gravity = Gravity.TOP | Gravity.END;
        modeLp.setMargins(0, 8 * dp, 8 * dp, 0);
        root.addView(mode, modeLp);
        modeView = mode;

        decorateOverlay(root);
    }

    /**
     * オーバーレイボタン1個を親の左上からの位置（leftPx, topPx）に置き、
     * 押下・解放で sendKey を呼ぶ。
     */
    private void addKeyButton(FrameLayout parent, String label, int androidKeyCode,
                              int webKeyCode, String webKey, int bg, int size, int leftPx, int topPx) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(bg);
        b.setFocusable(false);            // WebView のフォーカスを奪わない
        b.setFocusableInTouchMode(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.setMargins(leftPx, topPx, 0, 0);
        b.setLayoutParams(lp);
        // Returns true for every action, so the button's own click handling never runs, and each
        // press sends exactly one down and one up.
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    pokeAudioContexts();
                    sendKey(true, androidKeyCode, webKeyCode, webKey);
                    return true;
                case MotionEvent.ACTION_UP:
                // CANCEL is treated like UP, so a press cut short by the system still releases the
                // key.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    sendKey(false, androidKeyCode, webKeyCode, webKey);
                    return true;
            }
            // Move and other actions are taken but send no key, so sliding a finger does not
            // repeat a key.
            return true;
        });
        parent.addView(b);
    }

    /**
     * 1キーの押下/解放を WebView に送る。
     *  - NATIVE：ネイティブ KeyEvent を dispatchKeyEvent。
     *  - JS    ：合成 keydown/keyup を JS で window と document に直接 dispatch。
     */
    private void sendKey(boolean down, int androidKeyCode, int webKeyCode, String webKey) {
        if (!jsKeyMode) {
            // A KeyEvent made from only an action and a code has no repeat count and no meta
            // state. A synthetic Shift press does not change later keys.
            webView.dispatchKeyEvent(new KeyEvent(
                    down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, androidKeyCode));
        } else {
            String type = down ? "keydown" : "keyup";
            // keyCode and which cannot be set through the KeyboardEvent constructor, so getters
            // are defined on the event object to return the legacy codes that older pages read.
            String js =
                    "(function(){"
                  + "var e=new KeyboardEvent('" + type + "',{key:'" + webKey + "',bubbles:true,cancelable:true});"
                  + "Object.defineProperty(e,'keyCode',{get:function(){return " + webKeyCode + ";}});"
                  + "Object.defineProperty(e,'which',{get:function(){return " + webKeyCode + ";}});"
                  + "window.dispatchEvent(e);document.dispatchEvent(e);"
                  + "})();";
            webView.evaluateJavascript(js, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // キー入力をページへ戻す。
            webView.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
