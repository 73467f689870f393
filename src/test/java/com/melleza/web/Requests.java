/*
 * Builds fake WebResourceRequest objects so tests can call a WebViewClient's
 * shouldOverrideUrlLoading directly with any URL, without a page or a WebView behind it.
 */
package com.melleza.web;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A link tapped in a page, as the WebView hands it to its client. */
final class Requests {
    private Requests() {
    }

    static WebResourceRequest tap(String url) {
        // Every request from here is a main-frame GET with a user gesture, no redirect and no
        // headers, and only the URL varies, so client code that checks frame or gesture treats
        // each one as a user tap.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
