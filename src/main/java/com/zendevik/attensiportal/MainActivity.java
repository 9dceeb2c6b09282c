/*
 * Hosts the portal in a WebView and decides which links stay inside it and which go to other apps.
 * onCreate configures the WebView, builds the start URL from an optional deep link, and installs
 * CustomUrlWebViewClient. Every link the page follows then passes through
 * shouldOverrideUrlLoading, which uses shouldHandleInternally and the isInLogin flag to pick
 * in-app or external loading. onBackPressed moves back through WebView history until the page is
 * under homePage.
 */
package com.zendevik.attensiportal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {
    /**
     * These three values are compared by exact string equality after a URL is cut to scheme and
     * host, so they must have no trailing slash or path.
     */
    private String homePage = "https://portal.company.example";
    private String loginPage = "https://login.company.example";
    private String adminView = "https://admin.company.example";

    /**
     * Set only by the WebView client: while true, the next link stays in the WebView whatever its
     * host, so redirects that leave the login page can finish in-app.
     */
    private Boolean isInLogin = false;

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            String url = webView.getUrl();
            Log.d("PortalApp", "Url: " + url);
            // On any page under homePage, or with no URL yet, the press is ignored, so the
            // activity is not closed by the back key.
            if (url != null && !url.startsWith(homePage)) {
                webView.goBack();
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "/example_portal_app");
        webView.setWebViewClient(new CustomUrlWebViewClient());
        // Cache and history are cleared on every creation, so back navigation always starts from
        // the first loaded page.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // a deep link may name the company (as host or query parameter) and carry an access token
        String url = homePage;
        // The host wins over the company query parameter, and accessToken wins over access_token.
        // For example, a link with host acme and access_token=t gives homePage +
        // "/acme?access_token=t".
        if (getIntent() != null && getIntent().getData() != null) {
            String company = getIntent().getData().getHost();
            if (company == null || company.isEmpty()) {
                company = getIntent().getData().getQueryParameter("company");
            }
            if (company != null && !company.isEmpty()) {
                url += "/" + company;
            }
            String accessToken = getIntent().getData().getQueryParameter("accessToken");
            if (accessToken == null || accessToken.isEmpty()) {
                accessToken = getIntent().getData().getQueryParameter("access_token");
            }
            if (accessToken != null && !accessToken.isEmpty()) {
                url += "?access_token=" + accessToken;
            }
        }

        webView.loadUrl(url);
    }

    private boolean shouldHandleInternally(String url) {
        url = url.replaceFirst("(//[^/?#]*).*", "$1");
        return url.equals(loginPage) || url.equals(adminView) || url.equals(homePage);
    }

    private class CustomUrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                Log.d("PortalApp", "Loading: " + url);

                if (url.startsWith("https://play.google.com/store/apps/details")) {
                    // The text from "details?" up to the first '&' (or to the end if there is
                    // none) is kept. For example, "...details?id=a&hl=b" gives "details?id=a".
                    int startIndex = url.indexOf("details?");
                    int endIndex = url.indexOf('&');

                    String toAppMarket = url.substring(startIndex, endIndex == -1 ? url.length() : endIndex);
                    try {
                        // appstore
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + toAppMarket)));
                    } catch (ActivityNotFoundException exception) {
                        // browser on appstore
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + toAppMarket)));
                    }
                    return true;
                } else if (url.endsWith(".pdf")) {
                    // open pdf in external activity
                    Log.d("PortalApp", "Loading url in subview: " + url);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (shouldHandleInternally(url) || isInLogin) {
                    // Recomputed on every internal load, so the flag stays true only while the
                    // WebView is on the login host.
                    isInLogin = url.replaceFirst("(//[^/?#]*).*", "$1").equals(loginPage);
                    return false;
                }
                else {
                    // open other pages in external activity
                    Log.d("PortalApp", "Loading url in subview: " + url);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Non-HTTP schemes are launched only if some activity can handle them; returning
                // true either way keeps the WebView from loading them.
                if (getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    view.getContext().startActivity(intent);
                }
                return true;
            }
        }
    }
}
