/*
 * Declares callbacks for browser chrome events: console output, JavaScript dialogs, fullscreen
 * video, geolocation and media permissions, file choosers, page titles and icons, and storage
 * quotas. Platform result, callback and quota-updater objects are passed through unchanged, so an
 * implementer answers a dialog or request by acting on them. Several events arrive flattened into
 * plain strings and numbers instead of the platform's wrapper objects.
 */
package kawaii.vie.awzxWeb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

public interface awzxChromeClient {
    /**
     * Console data comes as four separate values, and the level is a string rather than an enum.
     */
    void onConsoleMessage(String message, int lineNumber, String sourceID, String level);
    void onJsTimeout();
    /**
     * Alongside the platform view and its callback this passes an awzxVideo, whose
     * onShowCustomView can host such a view over the activity window.
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback, awzxVideo video);
    void onHideCustomView();
    void onRequestFocus(WebView view);
    void onCloseWindow(WebView window);
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
    void onGeolocationPermissionsHidePrompt();
    void onJsBeforeUnload(WebView webView, String url, String message, JsResult result);
    void onJsAlert(WebView webView, String url, String message, JsResult result);
    void onJsConfirm(WebView webView, String url, String message, JsResult result);
    void onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result);
    void onPermissionRequest(PermissionRequest request,String resources);
    void onPermissionRequestCanceled(PermissionRequest request,String resources);
    void onProgressChanged(WebView view, int newProgress);
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType);
    void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    void onReceivedTitle(WebView view, String title);
    void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed);
    void onReceivedIcon(WebView view, Bitmap icon);
    void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater, String purpose);
    void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater, String purpose);

}
