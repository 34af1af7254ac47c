package kd.epm.emr.business.rules.articulationcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class ChkCheckReportListHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
        Store.load("{\"entities\": {\"emr_artcheck\": [{\"id\": 652, \"number\": \"CK02\", \"chkeffecttype\": \"2\"}],"
                + " \"emr_artcheckrpt\": [{\"id\": 661, \"artcheck\": 651, \"resulttype\": 2, \"note\": \"\"},"
                + " {\"id\": 662, \"artcheck\": 652, \"resulttype\": 2, \"note\": \"\"}]}}");
    }

    @Test
    public void batchNoteAnnotatesAndPassesNoteAndReportChecks() {
        ChkCheckReportListHelper.batchNoteReports(new RecordingFormView(), Arrays.asList((Object) 661L, 662L), "explained");
        Map<String, Object> tipOnly = Store.row("emr_artcheckrpt", 661L);
        Map<String, Object> noteAndReport = Store.row("emr_artcheckrpt", 662L);
        assertTrue(String.valueOf(tipOnly.get("note")).startsWith("explained"));
        assertEquals(2, ((Number) tipOnly.get("resulttype")).intValue());
        assertTrue(String.valueOf(noteAndReport.get("note")).startsWith("explained"));
        assertEquals(1, ((Number) noteAndReport.get("resulttype")).intValue());
        try {
            ChkCheckReportListHelper.batchNoteReports(new RecordingFormView(), Collections.singletonList((Object) 669L), "x");
            fail("reports that are gone are refused");
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("刷新"));
        }
    }
}
