/*
 * Hosts one game inside the inherited WebView screen. The intent supplies a game id, a
 * document-tree URI and a base; these become the start URL and a GameWebViewClient that serves the
 * game's files. Over the page it places a LOG button, which toggles a filterable debug-log panel,
 * and an AUDIO button, which runs a JavaScript probe in the page. The panel reads from DebugLog,
 * and logRefresh is registered as a DebugLog listener for the activity's lifetime so the panel can
 * redraw while visible. Probe results are written back into DebugLog, and the panel is switched to
 * the Audio filter to show them, next to the page console output that TsukuWebChromeClient
 * forwards.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONTokener;

/**
 * Game execution activity. Loads the game page into the WebView and serves game files from the
 * SAF tree passed in the intent.
 *
 * <p>Adds a LOG button (in-app debug log panel) and an AUDIO button (audio state probe).
 */
public class PlayerActivity extends MainActivity {

    /**
     * Intent keys. The tree URI travels as a string and is parsed with Uri.parse. The game id is
     * an int used in the start URL. A missing base falls back to "root" when the client is built.
     */
    public static final String EXTRA_TREE_URI = "tree_uri";
    public static final String EXTRA_BASE = "base";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_NAME = "name";

    /**
     * DebugLog tag for each probe line; logcat uses the separate tag below.
     */
    private static final String PROBE_TAG = "AudioProbe";
    /** Logcat tag for the audio probe. */
    private static final String PROBE_LOGCAT_TAG = "TsukuProbe";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so DebugLog holds logRefresh only while this
        // activity exists.
        DebugLog.addListener(logRefresh);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        // Logs the game name when the launcher supplied one, otherwise just "player start".
        DebugLog.add("App", "player start" + (name != null ? ": " + name : ""));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so DebugLog stops holding the runnable, which
        // captures this activity.
        DebugLog.removeListener(logRefresh);
        super.onDestroy();
    }

    @Override
    protected String initialUrl() {
        int gameId = getIntent().getIntExtra(EXTRA_GAME_ID, 0);
        return "https://tsuku.local/g" + gameId + "/index.html";
    }

    @Override
    protected WebViewClient createWebViewClient() {
        Intent intent = getIntent();
        String uriText = intent.getStringExtra(EXTRA_TREE_URI);
        String base = intent.getStringExtra(EXTRA_BASE);
        int gameId = intent.getIntExtra(EXTRA_GAME_ID, 0);
        // Without a tree URI no game client is created, and the base class receives null.
        if (uriText == null) return null; // no tree granted
        return new GameWebViewClient(
                this, Uri.parse(uriText), base != null ? base : "root", gameId);
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new TsukuWebChromeClient();
    }

    /** Overlay: LOG + AUDIO buttons and an in-app debug log panel (filterable). */
    @Override
    protected void decorateOverlay(FrameLayout root) {
        // Pixel multiplier from screen density, truncated to an int. At density 2.75 it is 2, so
        // dp * 10 padding becomes 20 px. Below density 1 it becomes 0, giving zero padding and
        // margins.
        int dp = (int) getResources().getDisplayMetrics().density;
        // ── Log panel (hidden by default; LOG button toggles it) ──
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(215, 10, 10, 16));
        panel.setPadding(dp * 10, dp * 8, dp * 10, dp * 8);
        // Starts hidden. The LOG button shows it and refreshes it on show.
        panel.setVisibility(View.GONE);
        TextView header = new TextView(this);
        header.setTextColor(Color.rgb(160, 200, 255));
        header.setTextSize(11);
        panel.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Kept so refreshLogPanel can show the current filter name in the header.
        logHeader = header;

        LinearLayout filterRow = new LinearLayout(this);
        filterRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams frLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frLp.topMargin = dp * 6;
        panel.addView(filterRow, frLp);
        // Each call also records its button in filterButtons, so updateFilterButtonStyles can
        // highlight the selected one.
        addFilterButton(filterRow, "ALL", DebugLog.Filter.ALL, dp);
        addFilterButton(filterRow, "Serve", DebugLog.Filter.SERVE, dp);
        addFilterButton(filterRow, "Audio", DebugLog.Filter.AUDIO, dp);
        addFilterButton(filterRow, "Error", DebugLog.Filter.ERROR, dp);

        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setTextColor(Color.rgb(225, 230, 240));
        text.setTextSize(10);
        text.setTypeface(Typeface.MONOSPACE);
        scroll.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the scroll area take whatever height remains below the
        // header and the filter row.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollLp.topMargin = dp * 6;
        panel.addView(scroll, scrollLp);

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panelLp.gravity = Gravity.CENTER;
        panelLp.setMargins(dp * 44, dp * 34, dp * 44, dp * 34); // 画面を全部使わない、外側マージン
        // The panel is added before the button row. The later-added buttons therefore draw on top
        // of it in the FrameLayout.
        root.addView(panel, panelLp);
        // These fields are assigned before the buttons that read them exist; until then
        // refreshLogPanel and logRefresh see null and return.
        logPanel = panel;
        logScroll = scroll;
        logText = text;

        // ── Buttons: LOG + AUDIO (top-left) ──
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button toggle = new Button(this);
        toggle.setText("LOG");
        styleSmallButton(toggle);
        toggle.setOnClickListener(v -> {
            // Flips visibility on each tap. Refreshing only on show is enough, because logRefresh
            // does nothing while the panel is hidden.
            boolean show = logPanel.getVisibility() != View.VISIBLE;
            logPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) refreshLogPanel();
        });
        buttons.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button probe = new Button(this);
        probe.setText("AUDIO");
        styleSmallButton(probe);
        // The probe result arrives later through the evaluatePageJs callback, not on return.
        probe.setOnClickListener(v -> runAudioProbe());
        LinearLayout.LayoutParams probeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        probeLp.setMargins(dp * 6, 0, 0, 0);
        buttons.addView(probe, probeLp);

        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top-left corner, 8 dp in from the top and start edges.
        btnLp.gravity = Gravity.TOP | Gravity.START;
        btnLp.setMargins(dp * 8, dp * 8, 0, 0);
        root.addView(buttons, btnLp);

        // Marks the initial ALL filter and fills the panel text while it is still hidden, so the
        // first LOG tap shows current lines.
        updateFilterButtonStyles();
        refreshLogPanel();
    }

    /**
     * Compact translucent style for the overlay buttons. They are made non-focusable, so tapping
     * them does not move focus away from the view that holds it.
     */
    private void styleSmallButton(Button b) {
        b.setTextSize(10);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.argb(120, 20, 20, 20));
        b.setFocusable(false);
        b.setFocusableInTouchMode(false);
    }

    private TextView logHeader;
    private View logPanel;
    private ScrollView logScroll;
    private TextView logText;
    /**
     * Filter applied by refreshLogPanel, starting at ALL. It is changed by the filter buttons and
     * by the audio probe.
     */
    private DebugLog.Filter logFilter = DebugLog.Filter.ALL;
    /**
     * EnumMap iterates in DebugLog.Filter declaration order. It is filled only by addFilterButton.
     */
    private final Map<DebugLog.Filter, Button> filterButtons =
            new EnumMap<>(DebugLog.Filter.class);

    private void addFilterButton(LinearLayout row, String label, DebugLog.Filter filter, int dp) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(10);
        b.setFocusable(false);
        b.setFocusableInTouchMode(false);
        b.setOnClickListener(v -> {
            // Selecting a filter restyles all buttons and redraws the text at once, whether or not
            // the panel is visible.
            logFilter = filter;
            updateFilterButtonStyles();
            refreshLogPanel();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp * 6, 0);
        row.addView(b, lp);
        filterButtons.put(filter, b);
    }

    private void updateFilterButtonStyles() {
        for (Map.Entry<DebugLog.Filter, Button> e : filterButtons.entrySet()) {
            // Exactly one button, the one keyed by logFilter, gets the blue highlight; the rest
            // turn grey.
            boolean selected = (e.getKey() == logFilter);
            e.getValue().setTextColor(selected ? Color.rgb(160, 200, 255) : Color.rgb(150, 150, 150));
            e.getValue().setBackgroundColor(
                    selected ? Color.argb(160, 40, 60, 110) : Color.argb(90, 30, 30, 30));
        }
    }

    /**
     * DebugLog listener. The redraw is posted with runOnUiThread, so it runs on the UI thread
     * whichever thread calls it. It is skipped while the panel is unbuilt or hidden.
     */
    private final Runnable logRefresh = () -> {
        if (logPanel != null && logPanel.getVisibility() == View.VISIBLE) {
            runOnUiThread(this::refreshLogPanel);
        }
    };

    private void refreshLogPanel() {
        // Nothing to draw before decorateOverlay has built the views.
        if (logText == null) return;
        if (logHeader != null) {
            logHeader.setText(
                    "DEBUG LOG [" + logFilter.name() + "] (newest " + LOG_PANEL_LINES + " matching lines)");
        }
        StringBuilder sb = new StringBuilder();
        // Requests LOG_PANEL_LINES lines for the current filter from DebugLog.snapshot and writes
        // one per line.
        for (String line : DebugLog.snapshot(LOG_PANEL_LINES, logFilter)) sb.append(line).append('\n');
        // An empty result shows a placeholder instead of a blank panel.
        logText.setText(sb.length() == 0 ? "(no log lines yet)" : sb.toString());
        // Posted so the scroll runs after the new text is laid out, keeping the last lines in
        // view.
        if (logScroll != null) logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Line count requested from DebugLog.snapshot for the panel.
     */
    private static final int LOG_PANEL_LINES = 200;

    /**
     * Audio probe: inspects the game page's web-audio state (the tracked context list,
     * {@code WebAudio._context}, {@code AudioManager} state, audio elements) by evaluating JS in
     * the page, then shows the report in the log panel under the Audio filter.
     */
    private void runAudioProbe() {
        // The callback receives the page's return value as raw JSON text and decodes it before
        // use.
        evaluatePageJs(AUDIO_PROBE_JS, raw -> {
            String report = decodeJsString(raw);
            // UI changes go through runOnUiThread. Switching to Audio and showing the panel means
            // later DebugLog notifications can redraw it through logRefresh.
            runOnUiThread(() -> {
                logFilter = DebugLog.Filter.AUDIO;
                updateFilterButtonStyles();
                logPanel.setVisibility(View.VISIBLE);
                refreshLogPanel();
            });
            // An undefined or blank result becomes one line in logcat and in DebugLog, and nothing
            // else is added.
            if (report == null || report.trim().isEmpty()) {
                Log.i(PROBE_LOGCAT_TAG, "audio probe: no value returned");
                DebugLog.add(PROBE_TAG, "audio probe: 取得不可 (no value returned)");
                return;
            }
            // Each non-blank line of the report becomes its own logcat entry and DebugLog entry,
            // both trimmed.
            for (String line : report.split("\n")) {
                String l = line.trim();
                if (!l.isEmpty()) {
                    Log.i(PROBE_LOGCAT_TAG, l);
                    DebugLog.add(PROBE_TAG, l);
                }
            }
        });
    }

    /** Decode the evaluateJavascript result (a JSON-encoded string, or "null") to plain text. */
    private static String decodeJsString(String raw) {
        // evaluateJavascript hands back a JSON value, so a JS string arrives quoted with escapes.
        // JSONTokener turns the quoted text a\nb into a, a real newline, then b. The bare literal
        // null means the script returned nothing.
        if (raw == null || raw.equals("null")) return null;
        try {
            Object v = new JSONTokener(raw).nextValue();
            return v == null ? null : String.valueOf(v);
        } catch (Exception e) {
            // Text that JSONTokener cannot parse is returned unchanged rather than dropped.
            return raw;
        }
    }

    /** Page-side probe; returns the audio state report as newline-separated lines. */
    private static final String AUDIO_PROBE_JS =
            "(function(){\n"
            + "  var out = [];\n"
            + "  function push(s){ out.push(s); }\n"
            + "  try {\n"
            + "    var list = window.__tsukuAudioContexts;\n"
            + "    if (list && list.length) {\n"
            + "      for (var i = 0; i < list.length; i++) {\n"
            + "        push('shim ctx[' + i + '] state='\n"
            + "            + (list[i] ? String(list[i].state) : 'null'));\n"
            + "      }\n"
            + "    } else {\n"
            + "      push('shim contexts: none tracked'\n"
            + "          + ' (no AudioContext created yet?)');\n"
            + "    }\n"
            + "  } catch (e) { push('shim contexts: 取得不可 (' + (e && e.message) + ')'); }\n"
            + "  try {\n"
            + "    if (typeof window.WebAudio !== 'undefined' && window.WebAudio) {\n"
            + "      var wc = null, got = false;\n"
            + "      try { wc = window.WebAudio._context; got = (wc != null); } catch (e) {}\n"
            + "      push('WebAudio._context: '\n"
            + "          + (got ? ('state=' + wc.state)\n"
            + "                 : '取得不可 (property missing/null)'));\n"
            + "    } else {\n"
            + "      push('WebAudio: not present');\n"
            + "    }\n"
            + "  } catch (e) { push('WebAudio: 取得不可 (' + (e && e.message) + ')'); }\n"
            + "  try {\n"
            + "    if (typeof window.AudioManager !== 'undefined' && window.AudioManager) {\n"
            + "      var am = window.AudioManager;\n"
            + "      push('AudioManager volumes: bgm=' + am.bgmVolume\n"
            + "          + ' bgs=' + am.bgsVolume + ' me=' + am.meVolume\n"
            + "          + ' se=' + am.seVolume);\n"
            + "      var bgm = null;\n"
            + "      try { bgm = am._currentBgm; } catch (e) {}\n"
            + "      if (bgm) {\n"
            + "        push('AudioManager currentBgm: name='\n"
            + "            + (bgm.name ? bgm.name : '(empty)')\n"
            + "            + ' volume=' + bgm.volume + ' pitch=' + bgm.pitch\n"
            + "            + ' pos=' + bgm.pos);\n"
            + "      } else {\n"
            + "        push('AudioManager currentBgm: 不明 (none set)');\n"
            + "      }\n"
            + "      var buf = null;\n"
            + "      try { buf = am._bgmBuffer; } catch (e) {}\n"
            + "      if (buf) {\n"
            + "        var st;\n"
            + "        try {\n"
            + "          st = 'isReady='\n"
            + "              + (typeof buf.isReady === 'function' ? buf.isReady() : '?')\n"
            + "              + ' isPlaying='\n"
            + "              + (typeof buf.isPlaying === 'function' ? buf.isPlaying() : '?');\n"
            + "        } catch (e) { st = '取得不可'; }\n"
            + "        push('AudioManager _bgmBuffer: ' + st);\n"
            + "      }\n"
            + "    } else {\n"
            + "      push('AudioManager: not present');\n"
            + "    }\n"
            + "  } catch (e) { push('AudioManager: 取得不可 (' + (e && e.message) + ')'); }\n"
            + "  try {\n"
            + "    push('audio elements in document: '\n"
            + "        + document.getElementsByTagName('audio').length);\n"
            + "  } catch (e) { push('audio elements: 取得不可'); }\n"
            + "  return out.join('\\n');\n"
            + "})();";
}
