/*
 * Declares one callback carrying a download's URL, user agent, disposition, MIME type and length.
 */
package kawaii.vie.awzxWeb;

public interface awzxDownClient {
    void  onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

}
