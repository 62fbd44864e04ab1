package apps.gocodedigital.volotea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bridgeLoadsAndServesTheBundledPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost"));

        WebResourceResponse response = bridge.getWebViewClient().shouldInterceptRequest(webView, get("http://localhost/"));
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // transferTo copies the entire response body into memory. A null response or null data
        // would throw here and fail the test.
        response.getData().transferTo(served);
        // The expected heading comes from the string resource rather than a literal, so the check
        // follows the app name.
        assertTrue(served.toString("UTF-8").contains("<h1>" + activity.getString(R.string.app_name) + "</h1>"));
    }

    /**
     * Only getUrl and getMethod carry request data. The rest describe a plain main-frame load with
     * no headers, gesture or redirect.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
