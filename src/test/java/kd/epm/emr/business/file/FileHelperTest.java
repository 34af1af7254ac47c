/*
 * Covers the temp-file and ticket helpers. Uploading writes the stream's bytes to a file whose
 * path is returned as the url, adding the suffix only when the name lacks it. addTicket appends
 * the session's CSRF token as kd_cs_ticket, joined with & when a query exists and with ?
 * otherwise.
 */
package kd.epm.emr.business.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.session.SessionManager;
import kd.bos.context.RequestContext;
import stubhost.Store;

public class FileHelperTest {

    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void uploadAddsSuffixOnceAndTicketJoinsTheQuery() throws Exception {
        // The name "report" plus the suffix gives a url ending in /report.json; the empty third
        // argument adds nothing to it.
        String url = FileHelper.uploadTempFile(new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)),
                "report", "", FileHelper.JSON_FILE_SUFFIX, FileHelper.FILE_TIMEOUT_SECONDS);
        assertTrue(url.endsWith("/report.json"));
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8));
        // A name that already contains ".json", even when it does not end with it, is kept as is,
        // and an empty stream is accepted.
        assertTrue(FileHelper.uploadTempFile(new ByteArrayInputStream(new byte[0]), "a.json.bak", "", ".json", 60).endsWith("/a.json.bak"));

        // The expected token is read the same way the helper reads it, so the test does not depend
        // on the token's value.
        String ticket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        assertEquals("f?x=1&kd_cs_ticket=" + ticket, FileHelper.addTicket("f?x=1"));
        assertEquals("f?kd_cs_ticket=" + ticket, FileHelper.addTicket("f"));
    }
}
