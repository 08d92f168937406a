package com.raldedor.android.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page inside the WebView: Robolectric runs no script, so what the activity
 * pushes to the page (onUpdateStatus, onCameraStatus) is kept here and, in a run, printed.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public static final List<String> pushed = new CopyOnWriteArrayList<>();
    public static volatile boolean print;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        pushed.add(script);
        if (print) System.out.println("page <- " + script);
        super.evaluateJavascript(script, callback);
    }
}
