/*
 * Looks up a named value declared by a "// @resource name value" line in a project's script file,
 * the file named "2" under that project's directory in the app's files area. get returns literal
 * values as they are, downloads http values as UTF-8 text and decodes data: URIs. getu instead
 * turns http values into a base64 data: URI and returns other values unchanged. Both block the
 * caller while the lookup runs on a shared thread pool. An http value may carry a #algo=digest
 * tag, which UrlAndHash strips and checks against the downloaded bytes.
 */
package kawaii.vie.awzxWeb;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class res {

    /**
     * Blocks for up to 20 seconds on realWork; a missing file, missing key, network failure,
     * timeout or interrupt all come back as null, so callers cannot tell them apart.
     */
    public static String get(Context ctx, String project, String key) {
        try {
            return POOL.submit(() -> realWork(ctx, project, key))
                       .get(20, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * Same blocking and null-on-failure contract as get, but an http resource comes back as a
     * data: URI rather than decoded text.
     */
    public static String getu(Context ctx, String project, String key) {
        try {
            return POOL.submit(() -> gurl(ctx, project, key))
                       .get(20, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String gurl(Context ctx, String project, String key) throws Exception {
        File common = new File(ctx.getFilesDir(), "脚本/" + project);
        File scriptFile = new File(common, "2");
        if (!scriptFile.exists()) return null;

        String text = readUtf8(scriptFile);
        // Matching starts at the first exact "// @resource" occurrence, so @resource lines above
        // it are never seen, while later lines with other spacing still match the regex.
        int res = text.indexOf("// @resource");
        if (res < 0) return null;
        String sec = text.substring(res);

        // MULTILINE makes ^ and $ match per line and . does not cross newlines, so group 2 is the
        // rest of one line; the first line whose name equals key wins.
        Matcher m = Pattern.compile(
                "^\\s*//\\s*@resource\\s+(\\S+)\\s+(.+)$", Pattern.MULTILINE).matcher(sec);
        while(m.find()){
            String k = m.group(1); 
            String v = m.group(2).trim(); 
            if (k.equals(key)) { 
                int sp = v.indexOf('\n'); 
                if (sp >= 0) v = v.substring(0, sp).trim(); 
                if (v.startsWith("http")) {
                    UrlAndHash uh = UrlAndHash.parse(v);
                    byte[] raw = downloadBytes(uh.cleanUrl);
                    // && binds tighter than ||, so an empty download always returns "", and a
                    // tagged download returns "" only when its digest does not match.
                    if (raw.length == 0 || uh.hash != null && !uh.verify(raw)) return "";
                    // 原样编码字节；图片等按内容认出类型，认不出的按文本
                    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(raw));
                    return "data:" + (type == null ? "text/plain" : type) + ";base64," +
                            Base64.getEncoder().encodeToString(raw);
                }
                return v;
            }
        }
        return null;
    }

    /**
     * Cached pool: concurrent blocking lookups each get an idle or new thread instead of queuing
     * behind one another.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private static String realWork(Context ctx, String project, String key) throws Exception {
        File common = new File(ctx.getFilesDir(), "脚本/" + project);
        File scriptFile = new File(common, "2");
        if (!scriptFile.exists()) return null;

        String text = readUtf8(scriptFile);

        int res = text.indexOf("// @resource");
        if (res < 0) return null;
        String sec = text.substring(res);

        Matcher m = Pattern.compile(
                "^\\s*//\\s*@resource\\s+(\\S+)\\s+(.+)$", Pattern.MULTILINE).matcher(sec);
        while(m.find()){
            String k = m.group(1);
            String v = m.group(2).trim();
            if (k.equals(key)) {
                // 只取同一行
                int sp = v.indexOf('\n');
                if (sp >= 0) v = v.substring(0, sp).trim();

                // "http" also covers https; any value that is neither http nor data: is returned
                // literally.
                if (v.startsWith("http")) return httpGet(v);
                if (v.startsWith("data:")) return dataUri2str(v);
                return v;
            }
        }
        return null;
    } 

    /* ---------- data:uri -> str ---------- */
    private static String dataUri2str(String u) throws Exception {
        // Splits at the first comma only, so commas in the payload survive;
        // "data:text/plain;base64,aGk=" decodes to "hi", while "data:,a%20b" takes the
        // URL-decoding branch and gives "a b".
        String[] s = u.split(",", 2);
        if (s.length != 2) return null;
        byte[] raw;
        if (s[0].contains("base64")) {
            raw = Base64.getDecoder().decode(s[1]);
            return new String(raw, "UTF-8");
        } else {
            return URLDecoder.decode(s[1], "UTF-8");
        }
    }

    /* ---------- hash 相关 ---------- */
    private static final Map<String, String> ALG =
        Map.of("md5","MD5","sha1","SHA-1","sha256","SHA-256","sha384","SHA-384","sha512","SHA-512");
    /**
     * Finds a fragment such as "#SHA256=ab12" anywhere in the URL, ignoring case; the digest may
     * be hex or base64, hence + / = in the character class.
     */
    private static final Pattern HASH_TAG =
        Pattern.compile("#(?<algo>"+String.join("|",ALG.keySet())+")=(?<hash>[a-zA-Z0-9+/=]+)",
                Pattern.CASE_INSENSITIVE);

    /* ---------- HTTP 拉取 ---------- */
    public static String httpGet(String url) throws Exception {
        UrlAndHash uh = UrlAndHash.parse(url);
        byte[] raw = downloadBytes(uh.cleanUrl);
        if (uh.hash == null) return new String(raw, StandardCharsets.UTF_8);
        return uh.verify(raw) ? new String(raw, StandardCharsets.UTF_8) : "";
    }

    /* ---------- 内部工具类 ---------- */
    private static class UrlAndHash {
        final String cleanUrl, algo, hash;

        private UrlAndHash(String u, String a, String h) {
            cleanUrl = u; algo = a; hash = h;
        }
        static UrlAndHash parse(String url) {
            Matcher m = HASH_TAG.matcher(url);
            if (!m.find())
                return new UrlAndHash(url, null, null);
            String algoKey = m.group("algo").toLowerCase();
            String hash = m.group("hash");
            String clean = url.substring(0, m.start());
            return new UrlAndHash(clean, ALG.get(algoKey), hash);
        }
        boolean verify(byte[] data) throws NoSuchAlgorithmException {
            java.security.MessageDigest d = java.security.MessageDigest.getInstance(algo);
            byte[] dig = d.digest(data);
            // An all-hex expected value is compared with the hex digest and anything else with the
            // base64 digest.
            String exp = hash.toLowerCase();
            String act = exp.matches("[a-f0-9]+") ? bytesToHex(dig)
                    : Base64.getEncoder().encodeToString(dig);
            return act.equalsIgnoreCase(exp);
        }
    }
    private static byte[] downloadBytes(String u) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(u).openConnection();
        // Eight-second timeouts stay inside the 20-second wait of get and getu; an HTTP error
        // status makes getInputStream throw IOException.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally { c.disconnect(); }
    }
    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff" and every byte
        // takes two digits.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /* ---------- 读 UTF-8 文件 ---------- */
    private static String readUtf8(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            // A newline is re-added after each line, so CRLF input comes out as LF and non-empty
            // text always ends in a newline.
            String ln; while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
        }
        return sb.toString();
    }
}
