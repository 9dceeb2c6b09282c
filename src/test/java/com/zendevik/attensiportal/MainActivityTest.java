/*
 * Robolectric tests that drive MainActivity through launch and deep-link intents and through its
 * WebView's client, checking which URLs load inside the WebView and which go to another app as
 * ACTION_VIEW intents. start builds the activity and stores it in the shared activity field, which
 * assertOpened and the back-press checks read, so each test calls start first. register adds a
 * fake viewer so a scheme resolves, letting a test compare behaviour before and after a handler
 * exists.
 */
package com.zendevik.attensiportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://portal.company.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private WebView start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first URL is already
        // loaded on return; each call replaces the activity field.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity.findViewById(R.id.webview);
    }

    private void register(String scheme) throws Exception {
        ComponentName viewer = new ComponentName("other.app", "other.app.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The filter is attached to the component added just above, and that call is declared to
        // throw, hence the throws clause.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void assertOpened(String url) {
        // Pops the oldest unread started intent, so each call checks exactly one launch.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void launcherStartsPortal() {
        WebView webView = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("/example_portal_app"));
    }

    @Test
    public void deepLinkOpensCompanyWithToken() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("portalapp://acme?accessToken=t1"));
        // Checks that the manifest routes the portalapp scheme to MainActivity before the activity
        // is started with it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(HOME + "/acme?access_token=t1", shadowOf(start(link)).getLastLoadedUrl());
        link.setData(Uri.parse("portalapp:///open?company=beta&access_token=t2"));
        // Path form: company=beta with access_token=t2 gives HOME/beta?access_token=t2.
        assertEquals(HOME + "/beta?access_token=t2", shadowOf(start(link)).getLastLoadedUrl());
        link.setData(Uri.parse("portalapp:///open?company=&accessToken="));
        // Empty company and token fall back to the bare home URL.
        assertEquals(HOME, shadowOf(start(link)).getLastLoadedUrl());
    }

    @Test
    public void backLeavesAdminButNotHome() {
        WebView webView = start(null);
        webView.loadUrl(null);
        // A back press with no history to return to must not throw.
        activity.onBackPressed();
        shadowOf(webView).pushEntryToHistory("https://login.company.example");
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("https://admin.company.example");
        // History is login, HOME, admin; one back from admin lands on HOME.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        // A second back stays on HOME instead of returning to login.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void portalLinksStayInside() {
        WebViewClient client = shadowOf(start(null)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(null, HOME + "/acme"));
        assertFalse(client.shouldOverrideUrlLoading(null, "https://admin.company.example"));
        assertFalse(client.shouldOverrideUrlLoading(null, "https://login.company.example"));
        // A longer host that begins with a portal host is still expected to stay inside.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://login.company.example.idp.example"));
        // None of the false results above may have started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(null, "https://idp.example/done"));
        assertOpened("https://idp.example/done");
        // HOME followed by a longer domain suffix is expected to be handed out.
        assertTrue(client.shouldOverrideUrlLoading(null, HOME + ".other.example"));
    }

    @Test
    public void otherSitesOpenOutside() {
        assertTrue(shadowOf(start(null)).getWebViewClient().shouldOverrideUrlLoading(null, "http://news.example"));
        assertOpened("http://news.example");
    }

    @Test
    public void pdfOpensOutside() {
        // A .pdf link is handed out even though it is on the portal host.
        assertTrue(shadowOf(start(null)).getWebViewClient().shouldOverrideUrlLoading(null, HOME + "/terms.pdf"));
        assertOpened(HOME + "/terms.pdf");
    }

    @Test
    public void playStoreLinkOpensStoreOrBrowser() throws Exception {
        WebViewClient client = shadowOf(start(null)).getWebViewClient();
        String link = "https://play.google.com/store/apps/details?id=x&hl=en";
        assertTrue(client.shouldOverrideUrlLoading(null, link));
        assertOpened("market://details?id=x");
        register("https");
        // From here an unresolvable intent makes startActivity fail, so only the https form with a
        // registered handler can open.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(null, link));
        assertOpened("https://play.google.com/store/apps/details?id=x");
    }

    @Test
    public void otherSchemesOpenOnlyWhenTaken() throws Exception {
        WebView webView = start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
        // mailto is consumed (true) but nothing starts while no app handles it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        register("mailto");
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
        assertOpened("mailto:a@b.example");
    }
}
