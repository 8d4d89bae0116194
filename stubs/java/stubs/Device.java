/*
 * Stand-in for the Android device that runs the app, here under Robolectric. It starts the app's
 * launcher activity as the launcher icon does, then reads one command a line from standard input
 * and plays the device's part: touches, the back key, the system folder picker (answered with
 * FolderDocumentsProvider) and the WebView engine (requests through the app's WebViewClient,
 * answers to evaluateJavascript, console messages). After each command it lets the app's worker
 * threads and main looper finish, brings up any activity the app started, and prints the screen.
 *
 * Commands: tap TEXT | tap N | hold N | pick DIR | cancel | back | get PATH | js JSON |
 * console LEVEL TEXT. Started by stubs/run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyRecordingWebView.class)
public class Device {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final PrintStream out =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    /** The folder picker's request while it is open, and the activity waiting for it. */
    private Intent picker;
    private Activity pickerFor;
    private WebView servedView;
    private String servedUrl;
    private ValueCallback<String> answeredCallback;
    private int toastsSeen;
    private int logsSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);

        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                command(line);
            } catch (Exception e) {
                out.println("error: " + e);
            }
            settle(before);
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        Activity top = stack.peek().get();
        switch (words[0]) {
            case "tap":
                if (arg.matches("\\d+")) {
                    AdapterView<?> list = find(top.getWindow().getDecorView(), AdapterView.class);
                    // The clicked row's view is passed as null and its id as 0, where a touch on a
                    // device passes the row's own view and the adapter's id for it.
                    list.performItemClick(null, Integer.parseInt(arg), 0);
                } else {
                    tap(arg);
                }
                break;
            case "hold": {
                AdapterView<?> list = find(top.getWindow().getDecorView(), AdapterView.class);
                // The long-click listener is called directly with a null view and id 0. If the
                // list has no such listener this throws, and the error is printed, where a device
                // would just ignore the hold.
                list.getOnItemLongClickListener().onItemLongClick(list, null, Integer.parseInt(arg), 0);
                break;
            }
            case "pick":
            case "cancel":
                if (picker == null) throw new IllegalStateException("no folder picker is open");
                Intent request = picker;
                picker = null;
                if (words[0].equals("cancel")) {
                    shadowOf(pickerFor).receiveResult(request, Activity.RESULT_CANCELED, null);
                } else {
                    // Any local folder path is accepted and turned into this provider's tree URI,
                    // even one that does not exist. The system picker only offers folders that
                    // exist, on its own storage provider.
                    Intent data = new Intent().setData(FolderDocumentsProvider.treeUriOf(new File(arg)))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    shadowOf(pickerFor).receiveResult(request, Activity.RESULT_OK, data);
                }
                break;
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                else top.onBackPressed();
                break;
            }
            case "get":
                request(webView(), URI.create(shadow(webView()).getLastLoadedUrl()).resolve(arg).toString(), true);
                break;
            case "js": {
                ValueCallback<String> callback = shadow(webView()).getLastEvaluatedJavascriptCallback();
                if (callback == null || callback == answeredCallback) {
                    throw new IllegalStateException("no script is waiting for an answer");
                }
                answeredCallback = callback;
                // The command's text is handed to the callback as it stands; no script is run. A
                // real engine would pass the JSON-encoded result of evaluating the script.
                callback.onReceiveValue(arg);
                break;
            }
            case "console": {
                String[] parts = arg.split(" ", 2);
                WebView view = webView();
                // The message's line number is always 1 and its source is the last loaded URL, not
                // the script's real position.
                shadow(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                        parts.length > 1 ? parts[1] : "", shadow(view).getLastLoadedUrl(), 1,
                        ConsoleMessage.MessageLevel.valueOf(parts[0].toUpperCase())));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /** Taps a dialog button or a button of the top screen by its text; key buttons get a touch. */
    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
        View target = findText(root, text);
        if (target == null) throw new IllegalArgumentException("nothing shows " + text);
        if (shadowOf(target).getOnTouchListener() != null) {
            long now = SystemClock.uptimeMillis();
            // The touch lands at (0, 0) with an up event 50 ms after the down, not at the button's
            // place on screen as a finger would.
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
            target.performClick();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) below.stop();
    }

    /** Lets the app finish what the command started, then prints the screen. */
    private void settle(Set<Thread> before) throws Exception {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.isAlive() && !(t instanceof HandlerThread)
                        && !t.isDaemon() && t != Thread.currentThread()) {
                    // Each new non-daemon thread gets up to 10 seconds to finish. The loop then
                    // runs again, because finishing work may start more threads or post to the
                    // looper.
                    t.join(10_000);
                    busy = true;
                }
                before.add(t);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) break;
            Activity top = stack.peek().get();
            if (top.isFinishing()) {
                // The finishing activity is destroyed before the one below restarts. Android
                // instead resumes the one below first and only then stops and destroys the
                // finishing one.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                busy = true;
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) continue;
            busy = true;
            // Only the folder-tree request is held for a pick or cancel command. Every other
            // started intent is launched as one of the app's own activities, so an intent without
            // an explicit component fails in start, where a device would resolve it.
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction())) {
                picker = next;
                pickerFor = top;
            } else {
                start(next);
            }
        }
        printScreen();
    }

    private void printScreen() throws Exception {
        if (stack.isEmpty()) {
            out.println("(the app has closed)");
            return;
        }
        Activity top = stack.peek().get();
        out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle() + " ==");
        describe(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("-- dialog --");
            describe(dialog.getWindow().getDecorView(), "");
        }
        if (picker != null) out.println("(folder picker open: pick DIR or cancel)");
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(Math.min(logsSeen, logs.size()), logs.size())) {
            if (item.tag.startsWith("Tsuku")) {
                out.println("logcat " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
            }
        }
        logsSeen = logs.size();
    }

    private void describe(View v, String indent) throws Exception {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            WebView view = (WebView) v;
            KeyRecordingWebView shadow = shadow(view);
            String url = shadow.getLastLoadedUrl();
            out.println(indent + "WebView " + url);
            if (url != null && (view != servedView || !url.equals(servedUrl))) {
                servedView = view;
                servedUrl = url;
                request(view, url, false);
            }
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null) out.println(indent + "  last script: " + shorten(script, 150));
            KeyEvent key = shadow.getLastKey();
            if (key != null) {
                out.println(indent + "  last native key: "
                        + (key.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
                        + keyName(key.getKeyCode()));
            }
        } else if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<TextView> views = new ArrayList<>();
                collectViews(adapter.getView(i, null, (ViewGroup) v), views);
                List<String> texts = new ArrayList<>();
                for (TextView t : views) texts.add(t.getText().toString());
                out.println(indent + "row " + i + ": " + String.join(" / ", texts));
            }
        } else if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (v instanceof Button) out.println(indent + "[" + text + "]");
            else if (!text.isEmpty()) out.println(indent + text.replace("\n", "\n" + indent));
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent);
        }
    }

    /** The page's request for url, as the WebView engine makes it through the app's client. */
    private void request(WebView view, String url, boolean showBody) throws Exception {
        WebViewClient client = shadow(view).getWebViewClient();
        WebResourceResponse answer = client == null ? null
                : client.shouldInterceptRequest(view, new PageRequest(url));
        String asset = "file:///android_asset/";
        if (answer == null && url.startsWith(asset)) {
            answer = new WebResourceResponse(url.endsWith(".html") ? "text/html" : "application/octet-stream",
                    "UTF-8", 200, "OK", Collections.emptyMap(),
                    app.getAssets().open(url.substring(asset.length())));
        }
        if (answer == null) {
            // Requests that neither the app's client nor the assets answer get no response at all,
            // unlike a device with network access.
            out.println("engine: GET " + url + " -> not answered (no network here)");
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = answer.getData()) {
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        out.println("engine: GET " + url + " -> " + answer.getStatusCode() + " "
                + answer.getReasonPhrase() + ", " + answer.getMimeType() + ", " + body.size() + " bytes");
        if (!showBody || !answer.getMimeType().matches("text/.*|.*(javascript|json)")) return;
        String[] lines = body.toString(StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < Math.min(20, lines.length); i++) out.println("  | " + shorten(lines[i], 150));
    }

    /** KeyEvent.keyCodeToString gives only the number under Robolectric. */
    private static String keyName(int code) throws Exception {
        for (Field f : KeyEvent.class.getFields()) {
            if (f.getName().startsWith("KEYCODE_") && f.getInt(null) == code) return f.getName();
        }
        return String.valueOf(code);
    }

    private static String shorten(String text, int max) {
        String one = text.replace("\n", "\\n");
        return one.length() <= max ? one : one.substring(0, max) + "…";
    }

    private WebView webView() {
        WebView view = find(stack.peek().get().getWindow().getDecorView(), WebView.class);
        if (view == null) throw new IllegalStateException("this screen has no WebView");
        return view;
    }

    private static KeyRecordingWebView shadow(WebView view) {
        return Shadow.extract(view);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible view showing text: its whole text first, else the first that contains it. */
    private static View findText(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collectViews(root, views);
        for (TextView v : views) if (v.getText().toString().equals(text)) return v;
        for (TextView v : views) if (v.getText().toString().contains(text)) return v;
        return null;
    }

    private static void collectViews(View v, List<TextView> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) into.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) collectViews(group.getChildAt(i), into);
        }
    }
}
