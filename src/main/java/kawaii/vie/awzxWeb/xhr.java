/*
 * Bridges an XMLHttpRequest-style call from page JavaScript to HttpURLConnection. request, exposed
 * to the WebView, starts a new thread per call; that thread builds the connection, optionally
 * encodes a JSON object as multipart/form-data, sends the body, and reads the response as UTF-8
 * text or base64. Each stage becomes a window.viek_gmCallback script string from makeStageJs,
 * posted to the main Handler and handed to the Callback in posting order. A successful exchange
 * posts loadstart, readystatechange 1, upload progress when there is a body, progress,
 * readystatechange 2 to 4 and finish. A timeout posts timeout and then a failed finish, and any
 * other exception posts only error.
 */
package kawaii.vie.awzxWeb;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class xhr {
    /**
     * Every stage is delivered on the Handler's thread; callback receives the finished script
     * string and is left to run it.
     */
    private final Handler main;
    private final Callback callback;

    public interface Callback {  void onCallback(String js); }  // 统一回调

    // 构造注入
    public xhr(Handler mainHandler, Callback cb) {
        this.main = mainHandler;
        this.callback = cb;
    }

    @JavascriptInterface
    public void request(String cb, String url, String method,
                        String headersJson, String content,boolean base64,int timeout) {
            // Returns at once so the JavaScript bridge thread is not held; the cb id is echoed in
            // every callback so the page can match results to requests.
            new Thread(() -> realRequest(cb, url, method, headersJson, content,base64,timeout)).start();
    }
    private static String toBase64(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
        byte[] buf = new byte[8 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }
    private void realRequest(String cb,String url,String method,String headersObj,String content,boolean base64,int timeout) {
        HttpURLConnection c = null;
        try {
           
            c = (HttpURLConnection) new URL(url).openConnection();       
            c.setRequestMethod(method); 
            // timeout is in milliseconds and applies separately to connecting and to each read;
            // zero or negative falls back to 15 seconds.
            c.setConnectTimeout(timeout>0?timeout:15_000);
            c.setReadTimeout(timeout>0?timeout:15_000);
            boolean isForm = false;
             
            if (headersObj!=null && !headersObj.isEmpty()) {
                JSONObject headers=new JSONObject(headersObj);
                Iterator<String> it=headers.keys() ;
                while (it.hasNext()) {
                    String k = it.next();
                    // "viek-json" is a flag, not a header: its presence, whatever its value,
                    // switches the body to multipart encoding, and it is never sent.
                    if("viek-json".equals(k))
                        isForm=true;
                    else
                    c.setRequestProperty(k, headers.getString(k));
                }
            }
            // A default Content-Type is set for POST and PUT only when the page set none; the
            // multipart branch later overwrites it with the boundary.
            if(c.getRequestProperty("Content-Type")==null &&
                ("POST".equalsIgnoreCase(method)||"PUT".equalsIgnoreCase(method))) 
                c.setRequestProperty("Content-Type","text/plain; charset=utf-8");
             
            byte[] outBytes=null;
            // Only POST and PUT send a body; for other methods content is ignored.
            if (("POST".equalsIgnoreCase(method)||"PUT".equalsIgnoreCase(method))
                && content !=null) {
                c.setDoOutput(true);                 
                if (isForm) {                        
                    JSONObject obj=new JSONObject(content);
                    String boundary="----"+System.currentTimeMillis();
                    ByteArrayOutputStream body=new ByteArrayOutputStream();
                    PrintWriter w=new PrintWriter(new OutputStreamWriter(body,StandardCharsets.UTF_8),true);
                    Iterator<String> it=obj.keys();
                    while (it.hasNext()) {
                        String k=it.next(), v=obj.getString(k);
                        // A value containing the marker "#文件名Vie#" is a file part, with the
                        // filename before the marker and base64 bytes after it, so
                        // "a.txt#文件名Vie#aGk=" uploads a file a.txt holding "hi"; other values
                        // become plain fields.
                        if (!v.contains("#文件名Vie#")) {
                            w.append("--").append(boundary).append("\r\n");
                            w.append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n");
                            w.append(v).append("\r\n");
                        } else {
                            String[] p=v.split("#文件名Vie#",2);
                            if (p.length!=2) continue;
                            String fn=p[0].trim(), b64=p[1].trim();
                            byte[] raw = Base64.getDecoder().decode(b64);
                            w.append("--").append(boundary).append("\r\n");
                            w.append("Content-Disposition: form-data; name=\"").append(k).append("\"; filename=\"").append(fn).append("\"\r\n");
                            w.append("Content-Type: application/octet-stream\r\n\r\n");
                            // The PrintWriter's autoflush only fires on println, printf and
                            // format, so the part headers must be flushed into body before the raw
                            // bytes are written, or they would land after the file data.
                            w.flush();body.write(raw);w.append("\r\n");
                        }
                    }
                    w.append("--").append(boundary).append("--\r\n");w.flush();
                    outBytes=body.toByteArray();
                    c.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                } else {
                    outBytes=content.getBytes(StandardCharsets.UTF_8);
                }
            }

            // c is reassigned in this method, so the lambdas need this final copy.
            final HttpURLConnection conn = c;
            main.post(() -> callback.onCallback(makeStageJs(cb,"loadstart",conn.getURL().toString()))); 
            main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",1))); 
            // Upload progress is just two events, 0/len and len/len, around the single write.
            if (outBytes != null) {
                final int len = outBytes.length;
                main.post(() -> callback.onCallback(makeStageJs(cb, "uploadprogress", 0, len, true)));
                try (OutputStream os = c.getOutputStream()) { os.write(outBytes); }
                main.post(() -> callback.onCallback(makeStageJs(cb, "uploadprogress", len, len, true)));
            }
            // getResponseCode sends the request and waits for the reply, so resURL is the URL
            // after any redirect the connection followed.
            int code = c.getResponseCode();
            String resURL=c.getURL().toString();
            // HEAD has no body, so finish carries empty text and no progress event is posted.
            if ("HEAD".equalsIgnoreCase(method))
            {
                String resHeaders = toJson(c.getHeaderFields());
                main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",2))); 
                main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",3)));
                main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",4)));
                main.post(() -> callback.onCallback(makeStageJs(cb,"finish",true,code,resHeaders,"",null,resURL)));
                return;
            }
            String responseText;
            // 4xx/5xx 的响应体在 getErrorStream 里，没有响应体时为 null
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // An error status with no body gets an empty stream, so the response text becomes ""
            // instead of failing on null.
            if (in == null) in = new ByteArrayInputStream(new byte[0]);
            if (base64) {
                responseText = toBase64(in);           // Base64 Mode
            } else {                
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    char[] buf = new char[8 * 1024];
                    int n;
                    while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
                }
                responseText = sb.toString();      
            }
            String resHeaders = toJson(c.getHeaderFields());

            // progress compares characters (base64 characters in base64 mode) with the
            // Content-Length byte count, so the two agree only for ASCII text; without
            // Content-Length, expected is -1 and the flag false.
            boolean hasCL = c.getContentLength() != -1;
            final int expected = hasCL ? c.getContentLength() : -1;
            
            main.post(() -> callback.onCallback(makeStageJs(cb,"progress",responseText.length(),expected,hasCL))); 
            main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",2))); 
            main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",3)));
            main.post(() -> callback.onCallback(makeStageJs(cb,"readystatechange",4)));
            main.post(() -> callback.onCallback(makeStageJs(cb,"finish",true,code,resHeaders,responseText,null,resURL)));

        } catch (SocketTimeoutException se) {
            main.post(() -> callback.onCallback(makeStageJs(cb,"timeout")));
            // The failed finish carries status 0, an empty headers object, no text and "timeout"
            // as its error.
            main.post(() -> callback.onCallback(makeStageJs(cb,"finish",false,0,"{}",null,"timeout","")));
        } catch (Exception e) {
            // Other failures, such as bad header or body JSON or a malformed URL, post only error
            // with the exception message and no finish.
            main.post(() -> callback.onCallback(makeStageJs(cb,"error",e.getMessage())));
        } finally {
            if (c != null) c.disconnect();
        }
    }
    /** 统一包成 window.viek_gmCallback('id','type',...) */
    private String makeStageJs(String cb, String stage, Object... extra) {
        StringBuilder args = new StringBuilder();
        for (int i = 0; i < extra.length; i++) {
            if (i > 0) args.append(',');
            Object a = extra[i];
            // Strings are JSON-quoted and escaped, everything else printed as is, so null stays
            // JavaScript null; ("7","finish",true,200,"{}","hi",null,"u") gives
            // window.viek_gmCallback('7','finish',true,200,"{}","hi",null,"u").
            args.append(a instanceof String ? JSONObject.quote(a.toString()) : String.valueOf(a));
        }
        return String.format(Locale.US,
                "window.viek_gmCallback('%s','%s',%s)",
                cb, stage, args.toString());
    }

    private String toJson(Map<String, List<String>> headers) {
        JSONObject o = new JSONObject();
        try {
            for (String k : headers.keySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped;
                // repeated headers are joined with ", ".
                if (k == null) continue;
                o.put(k, TextUtils.join(", ", headers.get(k)));
            }
        } catch (JSONException ignored) {}
        return o.toString();
    }
    
}
