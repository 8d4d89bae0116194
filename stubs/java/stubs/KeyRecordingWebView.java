/*
 * Stand-in for the WebView engine's key input: Robolectric's WebView shadow drops the native
 * KeyEvents that the app dispatches, so this shadow keeps the last one for the screen to show.
 */
package stubs;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class KeyRecordingWebView extends ShadowWebView {

    private KeyEvent lastKey;

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        lastKey = event;
        return true;
    }

    public KeyEvent getLastKey() {
        return lastKey;
    }
}
