/*
 * Copies each page console message to logcat and to DebugLog, choosing the log level from the
 * message severity.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Forwards in-game {@code console.*} output to Android logcat (tag {@code "TsukuWeb"}), mirrored
 * to the in-app {@link DebugLog} under {@code Web/E}, {@code Web/W} or {@code Web/I}.
 */
final class TsukuWebChromeClient extends WebChromeClient {

    static final String TAG = "TsukuWeb";

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        int level;
        String prefix;
        switch (message.messageLevel()) {
            case ERROR: level = Log.ERROR; prefix = "E"; break;
            case WARNING: level = Log.WARN; prefix = "W"; break;
            // Every other level, such as LOG, DEBUG or TIP, is logged as info with prefix I.
            default: level = Log.INFO; prefix = "I"; break;
        }
        String text = message.message()
                + " (" + message.sourceId() + ":" + message.lineNumber() + ")";
        Log.println(level, TAG, text);
        DebugLog.add("Web/" + prefix, text);
        // Returning true tells WebView the message has been handled.
        return true;
    }
}
