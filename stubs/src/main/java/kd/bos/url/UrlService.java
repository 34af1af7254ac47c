// Stand-in for the host platform: builds full URLs of attachments (a path stays a path).
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/")) {
            return url;
        }
        return "attachment/" + url;
    }
}
