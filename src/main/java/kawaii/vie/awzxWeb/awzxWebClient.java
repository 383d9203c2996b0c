/*
 * Declares callbacks for page-load and navigation events: starts, finishes and resource loads,
 * error pages, SSL and HTTP-auth challenges, client certificates, redirects, form resubmission,
 * key events, downloads and renderer loss. Handler and Message parameters are the platform objects
 * an implementer replies through, while request and error details arrive flattened into strings
 * and ints.
 */
package kawaii.vie.awzxWeb;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface awzxWebClient {
    void onReceivedClientCertRequest(WebView view, ClientCertRequest request);
    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
    void onReceivedSslError(WebView view, SslErrorHandler handler, String url, int errorCode, String reason, String certificateDetails);
    void doUpdateVisitedHistory(WebView view, String url, boolean isReload);
    void onFormResubmission(WebView view, Message dontResend, Message resend);
    /**
     * The HTTP-error flag arrives as a String, not a boolean, so implementers compare it as text.
     */
    void onReceivedErrorPage(WebView webView, int errorCode, String description, String url, String requestDetails, String isHttpError);
    /**
     * Passes a detailHash int in place of the platform's detail object.
     */
    void onRenderProcessGone(WebView view, int detailHash, boolean didCrash);
    void onPageCommitVisible(WebView view, String url);
    void onScaleChanged(WebView webView, float oldScale, float newScale);
    void onLoadResource(WebView webView, String resource);
    void onPageFinished(WebView webView, String url);
    void onReceivedErrorUrl(WebView webView, int errorCode, String description, String url, String requestDetails);
    void onPageStarted(WebView webView, String url, Bitmap bitmap);
    void onSafeBrowsingHit(WebView webView, String report);
    void onUnhandledKeyEvent(WebView webView, KeyEvent event);
    void onReceivedSslErrorCancel(WebView view, String url, String reason);
    /**
     * Returns void, so an implementer sees the url, title and screen strings but cannot supply a
     * response through this method.
     */
    void shouldInterceptRequest(WebView view, String url, String title, String screen);
    void onDownloadStart(String url, String userAgent,String contentDisposition,String mimetype,long contentLength);
    void onReceivedLoginRequest(WebView view, String realm, String account, String args);
    void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg);
    void shouldOverrideKeyEvent(WebView webView, String action, int keyCode);
    void shouldOverrideUrlLoading(WebView webView, String url, String requestDetails);
}
