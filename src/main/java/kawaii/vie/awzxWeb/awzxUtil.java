/*
 * Connects an Android WebView to the app's own callback objects. Static setup methods install
 * wrapper clients that turn WebView events into labelled text before passing them on. init must
 * run before setWebChromeClient, because the latter gives the stored bitmaps to a newly built
 * awzxVideo. setWebChromeClient must also run before the wrappers read activity, jsContent or
 * video. The web wrapper re-runs a script loaded from assets on every page start and finish, and
 * checks files in the app's files directory to settle SSL errors and geolocation by itself. The
 * chrome wrapper sends full-screen views through the shared video object.
 */
package kawaii.vie.awzxWeb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.Map;
import java.util.zip.CRC32;

import kawaii.vie.mk;

/**
 * All state is static and shared by every wrapper created here, so setting up a second WebView
 * replaces the activity, video and script the first one uses.
 */
public class awzxUtil {
    /**
     * Set only by setWebChromeClient. The SSL, geolocation and video-poster handlers read it to
     * build paths under getFilesDir().
     */
    private static Activity activity;
    /**
     * Null until setWebChromeClient runs. isVideoState checks for that, but the custom-view
     * callbacks in ChromeClientWrapper use it directly.
     */
    public static awzxVideo video;
    /**
     * These hold what init received until setWebChromeClient passes them to the new awzxVideo;
     * without an init call they are passed as null.
     */
    private static Bitmap lockBitmap;
    private static Bitmap unlockBitmap;
    private static Bitmap orientationBitmap;

    /**
     * Only stores references. A later call does not reach an awzxVideo that already exists,
     * because video.init is called only inside setWebChromeClient.
     */
    public static void init(Bitmap lockBitmap_, Bitmap unlockBitmap_, Bitmap orientationBitmap_){
        lockBitmap = lockBitmap_;
        unlockBitmap = unlockBitmap_;
        orientationBitmap = orientationBitmap_;
        
    }

    /**
     * The onShowCustomView overload that has no requested orientation passes this to the video;
     * nothing in this class assigns it, so it keeps the int default of 0.
     */
    private static int orientationPd;

    /**
     * Does the per-WebView setup the other wrappers rely on: builds the video helper, records the
     * activity, loads the script, installs the chrome wrapper and registers two JavaScript
     * interfaces. Each call replaces the static video and activity.
     */
    public static void setWebChromeClient(Activity activity_, WebView awzxwebview, awzxChromeClient chromeClient){
    
        video = new awzxVideo(activity_, awzxwebview);
    
        activity = activity_;
        // Passes whatever init last stored, or nulls if init was never called.
        video.init(lockBitmap, unlockBitmap, orientationBitmap);
    
        // Reads the whole asset into memory in 8 KiB chunks. try-with-resources closes both
        // streams even when a read throws.
        try (InputStream inputStream = activity.getAssets().open("res/js/gm");
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        
            // The javascript: prefix lets injectGM run the text through loadUrl. Bytes are decoded
            // only after all of them are collected, so a UTF-8 character split across two buffers
            // is not damaged. On failure, jsContent keeps its earlier value, which is empty only
            // if no load has ever succeeded.
            jsContent = "javascript:" + baos.toString("UTF-8");
        } catch (Exception e) {
            // 例如 FileNotFoundException, IOException 等
            // 读取失败时 jsContent 保持为空
        }
        // Installed after video and activity are set, since the wrapper's callbacks read both.
        awzxwebview.setWebChromeClient(new ChromeClientWrapper(chromeClient));


        // A handler bound to the main looper is given to xhr along with a callback that evaluates
        // script in this WebView. WebView methods such as evaluateJavascript belong on the UI
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // 创建 JS 接口并注入
        xhr jsInterface = new xhr(
            mainHandler,
            new xhr.Callback() {
                @Override
                public void onCallback(String script) {
                    // The null callback discards the result of the evaluation.
                    awzxwebview.evaluateJavascript(script, null);
                }
            }
        );

        // 将接口对象暴露给 JavaScript 环境
        awzxwebview.addJavascriptInterface(jsInterface, "viek_android");
        // Exposed to page script as viek_res. Only the @JavascriptInterface methods can be called
        // from JavaScript, and WebView calls them on its own background thread, not the UI thread.
        awzxwebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String get(String key, String arg) {
                // Reads the static activity at call time, so after a later setWebChromeClient call
                // it uses the newer activity.
                return res.get(activity, key, arg);
            }
            @JavascriptInterface
            public String gurl(String key, String arg) {
                return res.getu(activity, key, arg);
            }
            
        }, "viek_res");
    }
    
    /**
     * Can be called on its own, but the SSL handler it installs dereferences activity, which only
     * setWebChromeClient sets.
     */
    public static void setWebViewClient(WebView awzxwebview, awzxWebClient webViewClient){
        awzxwebview.setWebViewClient(new WebClientWrapper(webViewClient));
    }

    /**
     * The download wrapper passes every WebView download start to the app's client unchanged.
     */
    public static void setWebDownloadClient(WebView awzxwebview, awzxDownClient downClient){
        awzxwebview.setDownloadListener(new DownloadListenerWrapper(downClient));
    }
    
    /**
     * Lets a caller consume an event. If a custom full-screen view is showing, it is closed and
     * true is returned. If no video exists yet or none is showing, the result is false.
     */
    public static boolean isVideoState(){
        if(video != null && video.isVideoState()){
            video.onHideCustomView();
            return true;
        }
        return false;
    }
    /**
     * Filled by setWebChromeClient with a javascript: URL built from the asset text. injectGM
     * reads it on every page start and finish.
     */
    private static String jsContent = "";
    /**
     * Translates WebViewClient callbacks into awzxWebClient calls, often packing request details
     * into one labelled text block. Several overrides choose WebView's return value themselves
     * rather than asking the app.
     */
    static class WebClientWrapper extends WebViewClient {
        final awzxWebClient webViewClient;
        WebClientWrapper(awzxWebClient webViewClient) {
            this.webViewClient = webViewClient;
        }
        /**
         * Builds a readable certificate report. Without a certificate it returns a short notice.
         * Below API 29 it stops at issuer, subject and validity dates, because
         * SslCertificate.getX509Certificate exists only from Q.
         */
        private String getssl (SslError error){
            SslCertificate cert;
            String details = "";
            if((cert = error.getCertificate()) == null){
                details = "未获取到证书信息";
            } else {
                String issuer = cert.getIssuedBy().getDName();
                String subject = cert.getIssuedTo().getDName();
                java.util.Date notBefore = cert.getValidNotBeforeDate();
                java.util.Date notAfter = cert.getValidNotAfterDate();
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy 年 MM 月 dd 日 HH:mm:ss", java.util.Locale.getDefault());
                String beforeStr = sdf.format(notBefore);
                String afterStr = sdf.format(notAfter);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    java.security.cert.X509Certificate X509 = cert.getX509Certificate();
                    if(X509 == null){
                        details = "无法解析证书为 X509 格式";
                    } else {
                        byte[] publicKey;
                        // If the key cannot be encoded, an empty array is used, so the report is
                        // still built and the two key hashes cover zero bytes instead of aborting.
                        try {
                            publicKey = X509.getPublicKey().getEncoded();
                        } catch (Exception e) {
                            publicKey = new byte[0];
                        }
                        byte[] X509Ders = null;
                        // Same fallback for the DER encoding, which feeds every certificate
                        // fingerprint below.
                        try{
                            X509Ders = X509.getEncoded();
                        } catch(CertificateEncodingException e) {
                            X509Ders = new byte[0];
                        }
                        java.math.BigInteger n = X509.getSerialNumber();
                        // The serial becomes uppercase hex, left-padded with zeros to at least 32
                        // digits. For example, serial 255 becomes 30 zeros followed by FF; longer
                        // serials are left as they are.
                        String serialNumber = n.toString(16).toUpperCase();
                        // 确保序列号显示完整
                        while (serialNumber.length() < 32) {
                            serialNumber = "0" + serialNumber;
                        }
                        // Certificate fingerprints are taken over the DER bytes, while the two
                        // public-key hashes use the encoded key bytes.
                        String md5 = getHash(X509Ders, "MD5");
                        String crc32 = getHash(X509Ders, "CRC32");
                        String sha256 = getHash(X509Ders, "SHA-256");
                        String sha1 = getHash(X509Ders, "SHA-1");
                        String publicKeyMd5 = getHash(publicKey,"MD5");
                        String publicKeySha256 = getHash(publicKey,"SHA-256");
                        String sha384 = getHash(X509Ders,"SHA-384");
                        String sha512 = getHash(X509Ders,"SHA-512");
                        String sha224 = getHash(X509Ders,"SHA-224");
                        // Sections are joined with blank lines in a fixed order. The last section
                        // appends X509Certificate.toString as the raw dump.
                        details = "颁发者：\n" + issuer + "\n\n颁发对象：\n" + subject + 
                               "\n\n颁发日期：\n" + beforeStr + "\n\n截止日期：\n" + afterStr +
                               "\n\n序列号：\n" + serialNumber +
                               "\n\n证书 MD5：\n" + md5 + 
                               "\n\n证书 CRC32：\n" + crc32 +
                               "\n\n证书 SHA1：\n" + sha1 +
                               "\n\n证书 SHA224：\n" + sha224 +
                               "\n\n证书 SHA256：\n" + sha256 +
                               "\n\n证书 SHA384：\n" + sha384 +
                               "\n\n证书 SHA512：\n" + sha512 +
                               "\n\n公钥 MD5：\n" + publicKeyMd5 + 
                               "\n\n公钥 SHA256：\n" + publicKeySha256 + 
                               "\n\n原始数据：\n\n" + X509.toString();
                    }
                } else {
                    // Before Q only the fields read from SslCertificate are shown, followed by a
                    // note that details are unavailable.
                    details = "颁发者：\n" + issuer + "\n\n颁发对象：\n" + subject + 
                           "\n\n颁发日期：\n" + beforeStr + "\n\n截止日期：\n" + afterStr + 
                           "\n\n当前系统不支持详细信息获取";
                }
            }
            return details;
        }
        /**
         * Returns uppercase hex. CRC32 is handled separately because it is not a MessageDigest
         * algorithm. Any other name goes to MessageDigest.getInstance. An unknown name or any
         * other exception returns an error sentence instead of a hash, so callers always get a
         * string.
         */
        private static String getHash(byte[] data, String algorithm) {
            try {
                if ("CRC32".equals(algorithm)) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(data);
                    // getValue holds the unsigned 32-bit checksum in a long, so toHexString never
                    // shows a sign. The loop pads to 8 digits, for example 1a2b becomes 00001A2B.
                    String result = Long.toHexString(crc32.getValue());
                    // 补全8位
                    while (result.length() < 8) {
                        result = "0" + result;
                    }
                    return result.toUpperCase();
                }

                // MD5/SHA 摘要
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
                byte[] hashBytes = digest.digest(data);
                
                StringBuilder sb = new StringBuilder();
                for (byte b : hashBytes) {
                    // Masking with 0xFF stops sign extension: without it, byte -1 would print as
                    // ffffffff instead of ff. Single-digit results get a leading 0 so every byte
                    // takes two characters.
                    String hex = Integer.toHexString(0xFF & b);
                    if (hex.length() == 1) sb.append('0');
                    sb.append(hex);
                }
                return sb.toString().toUpperCase();
            } catch (Exception e) {
                return "哈希计算失败,错误: " + e.getMessage();
            }
        }
        /**
         * Posts the load to the view's queue, so it runs on the UI thread after the current
         * callback returns. Both onPageStarted and onPageFinished call it, so the script runs once
         * for each.
         */
        private void injectGM(WebView view){
            view.post(() -> view.loadUrl(jsContent));
        }
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon){
            super.onPageStarted(webView, url, favicon);
            // The script is queued before the app's own callback is notified.
            injectGM(webView);
            webViewClient.onPageStarted(webView, url, favicon);
        }
    
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            injectGM(webView);
            webViewClient.onPageFinished(webView, url);
        }
        
        @Override
        public void onLoadResource(WebView webView, String url) {
            // 格式：时间 + 资源类型 + URL
            String time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                    .format(new java.util.Date());
                    
            // 根据 URL 判断资源类型
            String type = getType(url);
                    
            String resultStr = time + "#" + type + "#" + url;
                    
            webViewClient.onLoadResource(webView, resultStr);
        }

        // 辅助函数：判断资源类型
        private String getType(String url) {
            String type = "other";
            if (url != null) {
                String lowerUrl = url.toLowerCase(java.util.Locale.ROOT);
                if (lowerUrl.endsWith(".css")) {
                    type = "style";
                } else if (lowerUrl.endsWith(".js")) {
                    type = "script";
                } else if (lowerUrl.endsWith(".png") || lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".webp")) {
                    type = "image";
                }
            }
            // Each retry drops the last '?' and everything after it, so the string gets shorter
            // and the recursion ends once no '?' remains.
            if(url.contains("?") && type.equals("other")){
                type = getType(url.substring(0, url.lastIndexOf('?')));
            }
            return type;
        }

        @Override
        public void onReceivedClientCertRequest (WebView view, ClientCertRequest request){
            webViewClient.onReceivedClientCertRequest(view, request);
        }
        
        /**
         * Older overload: below API 24 the app is told the URL with placeholder detail text. It
         * returns true on every API level, which makes WebView cancel the load and leaves
         * navigation to the app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                super.shouldOverrideUrlLoading(view, url);
                webViewClient.shouldOverrideUrlLoading(view, url, "无详细信息");
            }
            return true;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 the method, headers and user-gesture flag become text for the app. POST
            // requests return false so WebView loads them itself; every other navigation returns
            // true and is left to the app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                super.shouldOverrideUrlLoading(view, request);
                // Resulting text looks like "请求方法: GET", then "请求头数量: 1", one "请求头-Name: value"
                // line per header, then the gesture line, each on its own line.
                StringBuilder sb = new StringBuilder();
                sb.append("请求方法: ");
                String url = request.getUrl().toString();
                sb.append(request.getMethod()).append("\n");
                Map<String, String> headers = request.getRequestHeaders();
                if (headers != null) {
                    sb.append("请求头数量: ").append(headers.size());
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        sb.append("\n请求头-").append(entry.getKey()).append(": ").append(entry.getValue());
                    }
                }
                sb.append("\n是否来自用户: ").append(request.hasGesture() ? "是" : "否").append("\n");
                String headStr = sb.toString();
                webViewClient.shouldOverrideUrlLoading(view, url, headStr);
                if(request.getMethod().equalsIgnoreCase("POST")){
                    return false;
                }
            }
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String requestedUrl = request.getUrl().toString();
            int errorCode = error.getErrorCode();
            String errorDescription = (String) error.getDescription();
            StringBuilder sb = new StringBuilder();
            // Same layout as the navigation text, but it reports the redirect flag instead of the
            // gesture flag.
            sb.append("请求方法: ").append(request.getMethod()).append("\n" +"是否为重定向: ");
            sb.append(request.isRedirect() ? "是" : "否");
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
             sb.append("\n请求头数量: ").append(headers.size());
             for (Map.Entry<String, String> entry : headers.entrySet()) {
              sb.append("\n请求头-").append(entry.getKey()).append(": ").append(entry.getValue());
             }
            }
            String headStr = sb.toString();
            // Main-frame failures become a page error whose last argument is "false"; the
            // HTTP-error path passes "true". Subresource failures go to onReceivedErrorUrl.
            if (request.isForMainFrame()) {
                webViewClient.onReceivedErrorPage(view, errorCode, errorDescription, requestedUrl, headStr, "false");
            } else {
                webViewClient.onReceivedErrorUrl(view, errorCode, errorDescription, requestedUrl, headStr);
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
            // Older form with no request object. It is always reported as a page error with
            // placeholder details.
            webViewClient.onReceivedErrorPage(view, errorCode, errorDescription, failingUrl, "无详细信息", "false");
        }
    
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            webViewClient.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String faultUrl = error.getUrl();
            int errorCode = error.getPrimaryError();
            // The label chosen here is also the key searched for in the nossl text, so editing a
            // label changes which stored rules match. Unknown codes share the SSL_INVALID label
            // and therefore its rules.
            String errorWhat = switch (errorCode){
                case SslError.SSL_EXPIRED -> "证书已过期（SSL_EXPIRED）";
                case SslError.SSL_IDMISMATCH -> "证书主机名不匹配（SSL_IDMISMATCH）";
                case SslError.SSL_UNTRUSTED -> "证书不受信任（SSL_UNTRUSTED）";
                case SslError.SSL_DATE_INVALID -> "证书日期无效（SSL_DATE_INVALID）";
                case SslError.SSL_INVALID -> "证书无效（SSL_INVALID）";
                case SslError.SSL_MAX_ERROR -> "证书多重错误（SSL_MAX_ERROR）";
                case SslError.SSL_NOTYETVALID -> "证书未生效（SSL_NOTYETVALID）";
                default -> "证书无效（SSL_INVALID）";
            };
            // nossl is what mk.readFile returns for sz/nossl under the files directory. If it
            // contains 拒绝 plus the label, the load is cancelled; if it contains 允许 plus the label,
            // the load proceeds silently. Deny is checked first, so it wins when both are present.
            String nossl = mk.readFile(activity.getFilesDir()+"/sz/nossl");
            if (nossl.contains("拒绝".concat(errorWhat))){
                handler.cancel();
                webViewClient.onReceivedSslErrorCancel(view,faultUrl, errorWhat);
            } else if (nossl.contains("允许".concat(errorWhat))){
                handler.proceed();
            } else {
                String details = getssl(error);
                // The app gets the full certificate report and the handler itself, so it must call
                // proceed or cancel to release the waiting load.
                webViewClient.onReceivedSslError(view, handler, faultUrl, errorCode, errorWhat, details);
            }
        }
        
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Mirrors the onReceivedError text but carries the HTTP status code and reason phrase,
            // and passes "true" as the last argument for main-frame responses.
            String faultUrl = request.getUrl().toString();
            int errorCode = errorResponse.getStatusCode();
            String errorResponseText = errorResponse.getReasonPhrase();
            StringBuilder sb = new StringBuilder();
            sb.append("请求方法: ").append(request.getMethod()).append("\n" +"是否为重定向: ");
            sb.append(request.isRedirect() ? "是" : "否");
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
             sb.append("\n请求头数量: ").append(headers.size());
             for (Map.Entry<String, String> entry : headers.entrySet()) {
              sb.append("\n请求头-").append(entry.getKey()).append(": ").append(entry.getValue());
             }
            }
            String headStr = sb.toString();
            if (request.isForMainFrame()) {
                webViewClient.onReceivedErrorPage(view, errorCode, errorResponseText, faultUrl, headStr, "true");
            } else {
                webViewClient.onReceivedErrorUrl(view, errorCode, errorResponseText, faultUrl, headStr);
            }
        }
        
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Every key event is reported. Any action other than DOWN, including ACTION_MULTIPLE,
            // is labelled 抬起. Returning false leaves the key to WebView's normal handling.
            String action = "";
            if (event.getAction() == KeyEvent.ACTION_DOWN){
                action = "按下";
            } else {
                action = "抬起";
            }
            int code = event.getKeyCode();
            webViewClient.shouldOverrideKeyEvent(view, action, code);
            return false;
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only the detail's hashCode and crash flag are passed on. Returning true tells
            // WebView the app dealt with the lost renderer, so the process is not killed, but this
            // WebView instance must not be used again.
            webViewClient.onRenderProcessGone(view, detail.hashCode(), detail.didCrash());
            return true;
        }
    
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            webViewClient.onScaleChanged(view, oldScale, newScale);
        }
        
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            webViewClient.onPageCommitVisible(view, url);
        }
        
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            webViewClient.onFormResubmission(view, dontResend, resend);
        }
        
        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            webViewClient.onUnhandledKeyEvent(view, event);
        }
        
        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
        
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            // The base implementation runs before the app is told of the login request.
            super.onReceivedLoginRequest(view, realm, account, args);
            webViewClient.onReceivedLoginRequest(view, realm, account, args);
        }
        
        @Override
        public final void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
            StringBuilder sb = new StringBuilder();
            sb.append("===== 触发安全浏览拦截 =====\n");
            sb.append("威胁类型：");
            switch (threatType) {
                case SAFE_BROWSING_THREAT_MALWARE:
                    sb.append("恶意软件（THREAT_TYPE_MALWARE）");
                    break;
                case SAFE_BROWSING_THREAT_PHISHING:
                    sb.append("钓鱼网站（THREAT_TYPE_PHISHING）");
                    break;
                case SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE:
                    sb.append("不受欢迎的软件（THREAT_TYPE_UNWANTED_SOFTWARE）");
                    break;
                case 4:
                    sb.append("潜在有害应用（THREAT_TYPE_POTENTIALLY_HARMFUL_APPLICATION）");
                    break;
                default:
                    sb.append("未知威胁类型（").append(threatType).append("）");
                    break;
            } 
            sb.append("\n请求地址：").append(request.getUrl().toString());
            sb.append("\n请求方法：").append(request.getMethod());
            sb.append("\n是否为主框架请求：").append(request.isForMainFrame() ? "是" : "否");
            sb.append("\n可执行的操作：显示警告页 / 继续访问（不推荐） / 关闭页面");
            response.showInterstitial(true);
            webViewClient.onSafeBrowsingHit(view,sb.toString());
        }
    }

    /**
     * Forwards WebChromeClient events to awzxChromeClient. It adds readable quota text, sends
     * full-screen views through the shared video, and reports every JavaScript dialog as handled,
     * so WebView shows none of its own.
     */
    public static class ChromeClientWrapper extends WebChromeClient {
        final awzxChromeClient chromeClient;
        ChromeClientWrapper(awzxChromeClient chromeClient) {
            this.chromeClient = chromeClient;
        }
        
    	@Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onCloseWindow(WebView window) {
            chromeClient.onCloseWindow(window);
        }
        
        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            chromeClient.onRequestFocus(view);

        }
        
        /**
         * Thresholds are inclusive, so exactly 1024 prints as "1024 B" and 1048576 as "1024 KiB".
         * Results show at most two decimals, for example 1536 gives "1.5 KiB". Anything above 1
         * GiB stays in GiB however large.
         */
        public static String convertFileSize(long size) {
            java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
            if (size <= 1024) return size + " B";
            if (size <= 1048576) return df.format(size / 1024.0) + " KiB";
            if (size <= 1073741824) return df.format(size / (1024.0 * 1024)) + " MiB";
            return df.format(size / (1024.0 * 1024 * 1024)) + " GiB";
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // The projected quota is quota plus requiredStorage; for example, 5 MiB current and 1
            // MiB requested prints 6 MiB.
            String purpose =
                "请注意，当前网页缓存已达上限，请求扩容\n" +
                "申请增加的配额: " + convertFileSize(requiredStorage) + "\n" +
                "当前配额: " + convertFileSize(quota) + "\n" +
                "允许增加后的配额: " + convertFileSize(quota + requiredStorage);
            // 提供最大配额（针对 HTML5 数据库、应用缓存）的请求参数
            chromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater, purpose);
        }
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // estimatedSize is added twice: once to this database's quota and once to the total used
        // across databases, giving the two projected figures.
        String purpose =
            "请注意，当前网页数据库已达上限，请求扩容\n" +
            "数据库标识: " + databaseIdentifier + "\n" +
            "申请增加的配额: " + convertFileSize(estimatedSize) + "\n" +
            "当前数据库配额: " + convertFileSize(currentQuota) + "\n" +
            "总数据库配额: " + convertFileSize(totalUsedQuota) + "\n" +
            "允许增加后的配额: " + convertFileSize(currentQuota + estimatedSize) + "\n" +
            "允许增加后的总配额: " + convertFileSize(totalUsedQuota + estimatedSize);
           
        chromeClient.onExceededDatabaseQuota(
            url,
            databaseIdentifier,
            currentQuota,       // 当前配额
            estimatedSize,      // 申请增加的大小
            totalUsedQuota,     // 总已用配额
            quotaUpdater,
            purpose
        );
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            chromeClient.onProgressChanged(view, newProgress);
        }
        
        
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // This form has no requested orientation, so orientationPd is passed. The app then
            // gets the same video object so it can work with the full-screen state.
            video.onShowCustomView(view, callback, orientationPd);
            chromeClient.onShowCustomView(view, callback, video);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // This form passes WebView's requested orientation straight to the video.
            video.onShowCustomView(view, callback, requestedOrientation);
            chromeClient.onShowCustomView(view, callback, video);
        }
    
        @Override
        public void onHideCustomView() {
            // The video view is restored before the app is told.
            video.onHideCustomView();
            chromeClient.onHideCustomView();
        }
    
        @Override
        public void onReceivedTitle(WebView view, String title) {
            chromeClient.onReceivedTitle(view, title);
        }
    
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            chromeClient.onReceivedIcon(view, icon);
        }
    
        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            chromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        }
    
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells WebView the dialog is handled. The app's handler must
            // eventually confirm or cancel the JsResult, or the page script stays blocked; the
            // same holds for the confirm, prompt and before-unload dialogs below.
            chromeClient.onJsAlert(view, url, message, result);
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            chromeClient.onJsConfirm(view, url, message, result);
            return true;
        }
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            chromeClient.onJsPrompt(view, url, message, defaultValue, result);
            return true;
        }
    
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            chromeClient.onJsBeforeUnload(view, url, message, result);
            return true;
        }
    
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only a result exactly equal to "true" denies at once, with retain set to false so
            // the choice is not remembered. Any other value leaves the decision to the app.
            String nowebgps = mk.readFile(activity.getFilesDir()+ "/sz/noWebGps");
            if ("true".equals(nowebgps)) {
                callback.invoke(origin, false, false);
            } else {
                chromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }
        @Override
        public void onGeolocationPermissionsHidePrompt() {
            chromeClient.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public boolean onJsTimeout() {
            // The app is notified, but false tells WebView not to interrupt the running script.
            chromeClient.onJsTimeout();
            return false;
        }
        
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // This older form carries no level, so the app receives the text NULL in that
            // position.
            chromeClient.onConsoleMessage(message, lineNumber, sourceID, "NULL");
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();
            int lineNumber = consoleMessage.lineNumber();
            String sourceID = consoleMessage.sourceId();
            // The level is the enum constant's name, for example LOG or ERROR. Returning true
            // marks the message as handled, so WebView does not log it itself.
            String level = consoleMessage.messageLevel().name();
            chromeClient.onConsoleMessage(message, lineNumber, sourceID, level);
            return true;
        }
        
        
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A custom poster is used when diy/video.png exists in the files directory. If the
            // file exists but cannot be decoded, BitmapFactory returns null and that null is
            // returned.
            File dir = new File(activity.getFilesDir(),"diy");
            File file = new File(dir, "video.png");
            if (!file.exists()) {
                return super.getDefaultVideoPoster();
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requested resource identifiers are joined one per line for display. The request
            // itself is passed on so the app can grant or deny it.
            String resources = String.join("\n", request.getResources());
            chromeClient.onPermissionRequest(request, resources);
        }
        
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            String resources = String.join("\n", request.getResources());
            chromeClient.onPermissionRequestCanceled(request, resources);
        }
        
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true means the app owns filePathCallback and must call onReceiveValue,
            // with null to cancel, or later chooser requests will not work.
            chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            return true;
        }
        
        
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            chromeClient.openFileChooser(uploadMsg, acceptType);
        }
        
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            chromeClient.openFileChooser(uploadMsg, acceptType);
        }
        
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            chromeClient.openFileChooser(uploadMsg, "*/*");
        }
    
    }
    

    
	/**
	 * Private, so only setWebDownloadClient creates it.
	 */
	private static class DownloadListenerWrapper implements DownloadListener {
	    final awzxDownClient downClient;

	    DownloadListenerWrapper(awzxDownClient downClient) {
	        this.downClient = downClient;
	    }

	    @Override
	    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
	        downClient.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
	    }
	}
}
