package jp.syrorel.tsukuplayer.phase0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import stubs.FolderDocumentsProvider;
import stubs.KeyRecordingWebView;
import stubs.PageRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyRecordingWebView.class)
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        Ui.provideFolders();
        File dir = Ui.folder(tmp.getRoot(),
                "www/index.html", "<html><head><SCRIPT src=\"js/main.js\"></SCRIPT></head></html>",
                "www/js/main.js", "var a = 1;",
                "www/img/Title.png", "png");
        play(dir, "www", 7);
    }

    private void play(File dir, String base, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("game_id", id)
                .putExtra("tree_uri", FolderDocumentsProvider.treeUriOf(dir).toString())
                .putExtra("base", base)
                .putExtra("name", "Game");
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        web = Ui.find(activity, WebView.class, null);
    }

    private WebResourceResponse get(String path) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new PageRequest(
                "https://tsuku.local/" + path));
    }

    private KeyRecordingWebView engine() {
        return Shadow.extract(web);
    }

    private void tap(String text) {
        Ui.find(activity, Button.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servesTheGameFolderWithTheAudioShimInItsPage() throws Exception {
        assertEquals("https://tsuku.local/g7/index.html", engine().getLastLoadedUrl());
        WebResourceResponse page = get("g7/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        String html = Ui.read(page.getData());
        int shim = html.indexOf("window.__tsukuResumeAudio=");
        assertTrue(shim > 0 && shim < html.indexOf("js/main.js")
                && html.contains("window.__tsukuAudioContexts="));

        WebResourceResponse script = get("g7/js/main.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("10", script.getResponseHeaders().get("Content-Length"));
        assertEquals("var a = 1;", Ui.read(script.getData()));
        List<String> served = DebugLog.snapshot(1, DebugLog.Filter.SERVE);
        assertTrue(served.get(0).contains("[Serve] 200 js/main.js"));
    }

    @Test
    public void answersOnlyThisGamesFilesAndLogsMisses() throws Exception {
        assertEquals("image/png", get("g7/img/title.png").getMimeType());
        assertEquals(404, get("g7/missing.png").getStatusCode());
        assertTrue(DebugLog.snapshot(1, DebugLog.Filter.ERROR).get(0).contains("[Serve/E] 404 missing.png"));
        assertNull(get("g8/index.html"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                new PageRequest("https://example.com/g7/index.html")));

        // A root game is served from the top of its folder, not from www/.
        play(new File(tmp.getRoot(), "www"), "root", 9);
        assertEquals("var a = 1;", Ui.read(get("g9/js/main.js").getData()));
    }

    @Test
    public void keyButtonsSendNativeKeysOrJsKeyEvents() {
        Button up = Ui.find(activity, Button.class, "▲");
        Ui.touch(up, MotionEvent.ACTION_DOWN);
        assertEquals(KeyEvent.ACTION_DOWN, engine().getLastKey().getAction());
        Ui.touch(up, MotionEvent.ACTION_UP);
        assertEquals(KeyEvent.ACTION_UP, engine().getLastKey().getAction());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, engine().getLastKey().getKeyCode());

        tap("KEY: NATIVE");
        Ui.touch(Ui.find(activity, Button.class, "Z"), MotionEvent.ACTION_DOWN);
        String script = engine().getLastEvaluatedJavascript();
        assertTrue(script, script.contains("new KeyboardEvent('keydown',{key:'z'")
                && script.contains("return 90;"));
        assertEquals(KeyEvent.ACTION_UP, engine().getLastKey().getAction());
        assertTrue(Ui.screen(activity).contains("KEY: JS"));
    }

    @Test
    public void touchingThePageResumesItsAudio() {
        Ui.touch(web, MotionEvent.ACTION_DOWN);
        assertTrue(engine().getLastEvaluatedJavascript().contains("window.__tsukuResumeAudio()"));
    }

    @Test
    public void pageConsoleGoesToLogcatAndDebugLogByLevel() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("boom", "main.js", 3, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(DebugLog.snapshot(1, DebugLog.Filter.ERROR).get(0).endsWith("[Web/E] boom (main.js:3)"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("TsukuWeb").get(0);
        assertEquals(Log.ERROR, item.type);

        chrome.onConsoleMessage(new ConsoleMessage("careful", "a", 1, ConsoleMessage.MessageLevel.WARNING));
        assertTrue(DebugLog.snapshot(1, DebugLog.Filter.ALL).get(0).contains("[Web/W] careful"));
        chrome.onConsoleMessage(new ConsoleMessage("hint", "a", 1, ConsoleMessage.MessageLevel.TIP));
        assertTrue(DebugLog.snapshot(1, DebugLog.Filter.ALL).get(0).contains("[Web/I] hint"));
        assertFalse(DebugLog.snapshot(1, DebugLog.Filter.ERROR).get(0).contains("hint"));
    }

    @Test
    public void logPanelShowsFilteredLinesAndRedrawsWhileShown() {
        DebugLog.add("Serve/E", "404 gone.png");
        DebugLog.add("AudioProbe", "ctx running");
        tap("LOG");
        assertTrue(Ui.screen(activity).contains("DEBUG LOG [ALL]"));
        tap("Error");
        String screen = Ui.screen(activity);
        assertTrue(screen.contains("[Serve/E] 404 gone.png") && !screen.contains("ctx running"));

        DebugLog.add("Web/E", "late error");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ui.screen(activity).contains("[Web/E] late error"));
        tap("LOG");
        assertFalse(Ui.screen(activity).contains("DEBUG LOG"));
    }

    @Test
    public void audioProbeReportGoesToTheAudioPanelAndLogcat() {
        tap("AUDIO");
        assertTrue(engine().getLastEvaluatedJavascript().contains("window.__tsukuAudioContexts"));
        engine().getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"shim ctx[0] state=suspended\\n WebAudio: not present \"");
        shadowOf(Looper.getMainLooper()).idle();
        String screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("DEBUG LOG [AUDIO]")
                && screen.contains("[AudioProbe] shim ctx[0] state=suspended\n")
                && screen.contains("[AudioProbe] WebAudio: not present\n"));
        assertEquals("WebAudio: not present", ShadowLog.getLogsForTag("TsukuProbe").get(1).msg);

        engine().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(DebugLog.snapshot(1, DebugLog.Filter.AUDIO).get(0).contains("取得不可"));
    }

    @Test
    public void testScreenLoadsTheBuiltInKeyPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = Ui.find(main, WebView.class, null);
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(Ui.read(main.getAssets().open("index.html")).contains("keydown"));
    }
}
