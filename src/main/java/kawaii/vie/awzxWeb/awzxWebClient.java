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
    void onReceivedSslError(WebView view, SslErrorHandler handler, String browserActivity, int e, String s, String ssl);
    void doUpdateVisitedHistory(WebView view, String url, boolean isReload);
    void onFormResubmission(WebView view, Message dontResend, Message resend);
    void onReceivedErrorPage(WebView webView, int i, String s, String s1, String s2, String s3);
    void onRenderProcessGone(WebView view, int priority, boolean detail);
    void onPageCommitVisible(WebView view, String url);
    void onScaleChanged(WebView webView, float oldScale, float newScale);
    void onLoadResource(WebView webView, String s);
    void onPageFinished(WebView webView, String url);
    void onReceivedErrorUrl(WebView browserActivity, int i, String s, String s1, String s2);
    void onPageStarted(WebView webView, String url, Bitmap bitmap);
    void onSafeBrowsingHit(WebView webView, String s);
    void onUnhandledKeyEvent(WebView webView, KeyEvent event);
    void onReceivedSslErrorCancel(WebView view, String url, String sslError);
    void shouldInterceptRequest(WebView view, String url, String title, String screen);
    void onDownloadStart(String s, String userAgent,String contentDisposition,String c,long j);
    void onReceivedLoginRequest(WebView s, String a, String v, String f);
    void onTooManyRedirects(WebView s, Message m , Message f);
    void shouldOverrideKeyEvent(WebView webView, String url, int keyCode);
    void shouldOverrideUrlLoading(WebView webView, String key, String value);
}
