/*
 * Shows a WebView as a child of the activity's content view, driven by calls from Unity, and
 * reports back with UnitySendMessage to the named listener object. Each public method posts its
 * work to the UI thread, where the view is created, placed and destroyed. Once destroy runs or
 * creation fails, webView is null and later operations do nothing. Size and position are stored as
 * fractions of the content area. They are reapplied on setFrame and whenever the content area
 * changes size. These events reach the listener as Native* callbacks: page start, finish and
 * failure, messages from page script, the back key, and a lost renderer.
 */
package com.belrifen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class NativeWebView {
    private final Activity activity;
    /**
     * The frame defaults to left 0, top 0, width 1, height 1, filling the content area until
     * setFrame changes it.
     */
    private float height;
    private final String listener;
    private final boolean logConsole;
    private View.OnLayoutChangeListener onLayout;
    private float top;
    /**
     * Mirrors the view's visibility so that setVisible only acts when the value changes.
     */
    private boolean visible;
    private WebView webView;
    private float left = 0.0f;
    private float width = 1.0f;
    /**
     * Static and volatile because the UI thread sets it when any instance fails to construct a
     * WebView, and isAvailable may read it from any thread; it is never reset.
     */
    private static volatile boolean unavailable = false;

    /**
     * Returns before the view exists; ui runs create at once on the UI thread or queues it, and
     * calls made later queue behind it, so they see the created view.
     */
    public NativeWebView(Activity activity, String listener, boolean logConsole) {
        this.height = 1.0f;
        this.visible = false;
        this.activity = activity;
        this.listener = listener;
        this.logConsole = logConsole;
        ui(new Runnable() {
            @Override
            public void run() {
                NativeWebView.this.create();
            }
        });
    }

    private ViewGroup content() {
        return this.activity.findViewById(android.R.id.content);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void create() {
        // Any Throwable from construction marks WebView unavailable for every instance and reports
        // NativeLost; the rest of setup is skipped, so this instance stays inert.
        try {
            this.webView = new WebView(this.activity) {
                // The back key is reported to Unity instead of navigating.
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Back is consumed on key down, so the default back handling never runs; it is
                    // reported once, on key up.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        NativeWebView.this.tell("NativeBack", "");
                        return true;
                    }
                    return super.onKeyUp(keyCode, event);
                }
            };
        } catch (Throwable e) {
            unavailable = true;
            this.webView = null;
            tell("NativeLost", "");
            return;
        }
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        // A transparent background lets the game show through empty page areas.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // The view starts hidden until setVisible(true).
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setFocusable(true);
        this.webView.setFocusableInTouchMode(true);
        this.webView.setVisibility(View.GONE);
        // Page script reaches Unity through window.nativeWebView.postMessage; JavascriptInterface
        // methods run on a WebView background thread, not the UI thread.
        this.webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                NativeWebView.this.tell("NativeMessage", message);
            }
        }, "nativeWebView");
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true suppresses the default console logging, so messages are logged
                // only when logConsole is set.
                return !NativeWebView.this.logConsole;
            }
        });
        this.webView.setWebViewClient(new Client());
        // Added with a 0x0 size; layout() below sets the real size, and the listener redoes it
        // once the content area has been measured.
        content().addView(this.webView, new FrameLayout.LayoutParams(0, 0));
        this.onLayout = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only size changes trigger a relayout, for example a rotation that swaps width
                // and height; a pure move leaves the fractions valid.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    NativeWebView.this.layout();
                }
            }
        };
        content().addOnLayoutChangeListener(this.onLayout);
        layout();
    }

    public void destroy() {
        ui(new Runnable() {
            @Override
            public void run() {
                NativeWebView.this.destroyNow();
            }
        });
    }

    /**
     * Clears the field first, so queued calls and a repeated destroy see null; it also runs from
     * onRenderProcessGone.
     */
    private void destroyNow() {
        WebView web = this.webView;
        if (web == null) {
            return;
        }
        this.webView = null;
        content().removeOnLayoutChangeListener(this.onLayout);
        web.stopLoading();
        web.removeJavascriptInterface("nativeWebView");
        // A plain client stops page events from being forwarded to Unity during teardown.
        web.setWebViewClient(new WebViewClient());
        content().removeView(web);
        web.destroy();
    }

    public void loadUrl(final String url) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                NativeWebView.this.webView.loadUrl(url);
            }
        });
    }

    public void loadHtml(final String html, final String baseUrl) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                // baseUrl resolves relative links and sets the page's origin; the history URL is
                // left null.
                NativeWebView.this.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
            }
        });
    }

    public void evaluate(final String javascript) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                // The script's result is discarded, since no callback is given.
                NativeWebView.this.webView.evaluateJavascript(javascript, null);
            }
        });
    }

    /**
     * The values are stored even when the view is gone, and layout() then returns early.
     */
    public void setFrame(final float left, final float top, final float width, final float height) {
        ui(new Runnable() {
            @Override
            public void run() {
                NativeWebView.this.left = left;
                NativeWebView.this.top = top;
                NativeWebView.this.width = width;
                NativeWebView.this.height = height;
                NativeWebView.this.layout();
            }
        });
    }

    public void setVisible(final boolean v) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                // Showing raises the view and gives it focus so it receives key events such as
                // back; hiding hands focus back to the content view.
                if (NativeWebView.this.visible != v) {
                    NativeWebView.this.visible = v;
                    NativeWebView.this.webView.setVisibility(v ? View.VISIBLE : View.GONE);
                    if (v) {
                        NativeWebView.this.webView.bringToFront();
                        NativeWebView.this.webView.requestFocus();
                        return;
                    }
                    NativeWebView.this.webView.clearFocus();
                    NativeWebView.this.content().requestFocus();
                }
            }
        });
    }

    public void setAlpha(final float a) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                NativeWebView.this.webView.setAlpha(a);
            }
        });
    }

    public void setPaused(final boolean paused) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                if (paused) {
                    // These pause or resume only this WebView.
                    NativeWebView.this.webView.onPause();
                } else {
                    NativeWebView.this.webView.onResume();
                }
            }
        });
    }

    public void stop() {
        ui(new Runnable() {
            @Override
            public void run() {
                if (NativeWebView.this.webView == null) {
                    return;
                }
                NativeWebView.this.webView.stopLoading();
            }
        });
    }

    /**
     * False once any instance has failed to construct a WebView.
     */
    public static boolean isAvailable() {
        return !unavailable;
    }

    // Frame values are fractions of the content area's size.
    private void layout() {
        WebView host = this.webView;
        if (host == null) {
            return;
        }
        View area = content();
        int areaWidth = area.getWidth();
        int areaHeight = area.getHeight();
        // Example: with an area of 1080x1920 and a frame of (0.1, 0.25, 0.8, 0.5), the size is
        // 864x960 and the margins are left 108 and top 480, each rounded to the nearest pixel.
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(Math.round(this.width * areaWidth), Math.round(this.height * areaHeight));
        placement.leftMargin = Math.round(this.left * areaWidth);
        placement.topMargin = Math.round(this.top * areaHeight);
        host.setLayoutParams(placement);
    }

    /**
     * A null value, such as a null page URL, is sent as "".
     */
    private void tell(String callback, String value) {
        String target = value;
        if (value == null) {
            target = "";
        }
        UnityPlayer.UnitySendMessage(this.listener, callback, target);
    }

    /**
     * Runs the work immediately when already on the UI thread; otherwise it is posted.
     */
    private void ui(Runnable work) {
        this.activity.runOnUiThread(work);
    }

    public class Client extends WebViewClient {
        private Client() {
        }

        /**
         * The scheme is compared in lower case; a URL with no scheme becomes "" and is not
         * allowed.
         */
        private boolean isAllowedScheme(Uri url) {
            String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
            return scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data") || scheme.equals("blob");
        }

        // Other schemes are handed to the system when they target the main frame.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load the URL itself; true blocks it.
            Uri url = request.getUrl();
            if (isAllowedScheme(url)) {
                return false;
            }
            // Non-web schemes in subframes are blocked without launching anything.
            if (request.isForMainFrame()) {
                try {
                    // Failures, such as no app handling the URL, are ignored.
                    NativeWebView.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            NativeWebView.this.tell("NativePageStarted", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            NativeWebView.this.tell("NativePageFinished", url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                // The payload is "code|description"; only main-frame failures are reported.
                NativeWebView.this.tell("NativePageFailed", error.getErrorCode() + "|" + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                // The status code appears twice, for example "404|HTTP 404".
                NativeWebView.this.tell("NativePageFailed", response.getStatusCode() + "|HTTP " + response.getStatusCode());
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the app handled the crash, so the app process is
            // not killed. The instance is then torn down, and later calls do nothing.
            NativeWebView.this.tell("NativeLost", "");
            NativeWebView.this.destroyNow();
            return true;
        }
    }
}
