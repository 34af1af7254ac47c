/*
 * Builds download URLs for temporary files. getUrlPrefix reads the site address from the current
 * request context, and uploadTempFile saves a stream into the common temp file cache and puts the
 * given prefix in front of the cache path. addTicket then appends a ticket query parameter built
 * from the session's CSRF token, when there is a session. uploadTempFile takes the prefix as an
 * argument, so getUrlPrefix's result, or an empty string, can be passed in.
 */
package kd.epm.emr.business.file;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;

public class FileHelper
{
    private static final Log logger = LogFactory.getLog(FileHelper.class);

    //文件URL地址过期时间：1天
    public static final int FILE_TIMEOUT_SECONDS = 24 * 60 * 60;
    /**
     * The query parameter name that addTicket attaches the token under.
     */
    public static final String FILEURLTICKETPARAM = "kd_cs_ticket";

    public static final String DOC_FILE_SUFFIX = ".docx";
    public static final String PDF_FILE_SUFFIX = ".pdf";
    public static final String JSON_FILE_SUFFIX = ".json";

    /**
     * These separators are used by addTicket to join the ticket parameter onto the URL.
     */
    public static final char URL_JOIN = '?';
    public static final char URL_PRAMA_JOIN = '&';
    public static final char URL_PRAMA_EQUEAL = '=';

    /**
     * 获取当前网站的地址，获取失败时返回空串
     */
    public static String getUrlPrefix()
    {
        // Outside a request the context can be null. The null check leads to the logged
        // empty-string fallback instead of an exception.
        RequestContext rc = RequestContext.get();

        if (rc != null && rc.getClientFullContextPath() != null) {
            return rc.getClientFullContextPath();
        }
        logger.error(ResManager.loadKDString(
                "获取当前网站地址失败。", "FileHelper_0", "epm-emr-business", new Object[0]));
        // With this empty prefix, uploadTempFile returns the bare cache path.
        return "";
    }

    /**
     * 将文件存入临时文件缓存，并返回加上前缀后的访问url
     */
    public static String uploadTempFile(final InputStream in, String fileName, String urlPrefix, String fileSuffix, int timeout)
    {
        // The suffix is added only when it is non-empty and appears nowhere in the name. For
        // example, "report" with ".pdf" becomes "report.pdf", while "report.pdf.txt" stays as it
        // is. With a non-empty suffix, a null fileName throws here.
        if (StringUtils.isNotEmpty(fileSuffix) && fileName.indexOf(fileSuffix) < 0) {
            fileName = fileName + fileSuffix;
        }
        logger.info("emr uploadTempFile url : " + fileName);
        String newUrl = "";
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            newUrl = cache.saveAsUrl(fileName, in, timeout);
            newUrl = urlPrefix + newUrl;
            // The stream is closed after the cache has read it, so the caller should not reuse it.
            in.close();
            return newUrl;
        } catch (Exception e) {
            logger.info("emr uploadTempFile close InputStream fail:" + e.getMessage());
            throw new KDBizException(
                    ResManager.loadKDString("临时文件转换失败。", "FileHelper_1", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * 存在会话时为url追加ticket参数
     */
    public static String addTicket(final String tempUrl)
    {
        if (StringUtils.isEmpty(tempUrl)) {
            return tempUrl;
        }

        String globalSessionId = RequestContext.get().getGlobalSessionId();
        String url=tempUrl;
        if (StringUtils.isNotEmpty(globalSessionId)) {
            char join = URL_JOIN;
            // The index must be above 0 for '&' to be used. For example, "/f/a.pdf" becomes
            // "/f/a.pdf?kd_cs_ticket=<token>", and "/f?id=1" becomes
            // "/f?id=1&kd_cs_ticket=<token>". A URL whose only '?' is at index 0 still gets '?'.
            if (tempUrl.indexOf(URL_JOIN) > 0) {
                join = URL_PRAMA_JOIN;
            }
            url = tempUrl + join + FILEURLTICKETPARAM + URL_PRAMA_EQUEAL + getTicket();
        }
        return url;
    }
    /**
     * Reads the global session id again and returns the CSRF token value SessionManager holds for
     * it.
     */
    public static String getTicket(){
        String globalSessionId = RequestContext.get().getGlobalSessionId();
        return SessionManager.getCSRFTokenValue(globalSessionId);
    }
}
