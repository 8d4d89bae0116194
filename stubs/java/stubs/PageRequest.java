/*
 * Stand-in for the WebView engine's request object: a page's GET request for a URL, as the engine
 * hands it to WebViewClient.shouldInterceptRequest.
 */
package stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    private final Uri url;

    public PageRequest(String url) {
        this.url = Uri.parse(url);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
