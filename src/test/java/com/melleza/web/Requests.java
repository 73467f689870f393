package com.melleza.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** Links tapped in a page, as the WebView hands them to its client, and the app's handler of philoid links. */
final class Requests {
    private Requests() {
    }

    /** Registers BookScheme/VideoScheme's philoid:// filter, so that a philoid link resolves. */
    static void philoidHandler() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName handler = new ComponentName(app, "com.melleza.support.BookScheme");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("philoid");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    static WebResourceRequest tap(String url) {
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
