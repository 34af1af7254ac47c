/*
 * Checks that syncing a static share factor appends rows or replaces them, depending on the write
 * mode. It also checks that a row naming an unknown member is refused and leaves the stored rows
 * as they were. The parameter builder describes a one-row factor F01 on BM11 with a single Entity
 * dimension, and rows() parses the factor JSON of stored record 9501 to count what was kept.
 */
package kd.epm.emr.business.rules.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.sdk.epm.emr.model.EmrShareFactorParameter;
import kd.sdk.epm.emr.model.EmrShareFactorRow;
import kd.sdk.epm.service.EpmResult;
import stubhost.Store;

public class ShareFactorSyncServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    /**
     * The test uses writeMode "0" to append and "1" to overwrite; member is the Entity value of
     * the only factor row, whose value is always 2.
     */
    private static EmrShareFactorParameter parameter(String writeMode, String member) {
        EmrShareFactorParameter p = new EmrShareFactorParameter();
        p.setModelNumber("M001");
        p.setDomainNumber("D01");
        p.setBizModelNumber("BM11");
        p.setNumber("F01");
        p.setName("Head count");
        p.setValueType("0");
        p.setMaxCount(100);
        p.setWriteMode(writeMode);
        p.setDimFieldNumbers(Collections.singletonList("Entity"));
        EmrShareFactorRow row = new EmrShareFactorRow();
        row.setFieldValues(Collections.singletonMap("Entity", member));
        row.setValue(new BigDecimal("2"));
        p.setFactorRows(Collections.singletonList(row));
        return p;
    }

    private static List<ShareFactorStaticEntryDataVO> rows() {
        return ShareFactorHelper.getStaticFactorData((String) Store.row("emr_sharefactor_entity", 9501L).get("factor"));
    }

    @Test
    public void appendAddsRowsAndOverwriteReplacesThem() {
        // Appending the EntityNone row leaves three rows, so the fixture already held two for
        // factor 9501, and the result data is that factor's id.
        EpmResult<Long> result = new ShareFactorSyncService().syncStaticFactor(parameter("0", "EntityNone"));
        assertEquals(Long.valueOf(9501L), result.getData());
        assertEquals(3, rows().size());

        new ShareFactorSyncService().syncStaticFactor(parameter("1", "E02"));
        assertEquals(1, rows().size());
        assertEquals("2", rows().get(0).getValue());

        // E99 is not a member known to the fixtures, so the sync fails with the member in its
        // message, and the single row from the previous overwrite stays.
        result = new ShareFactorSyncService().syncStaticFactor(parameter("1", "E99"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().contains("E99"));
        assertEquals(1, rows().size());
    }
}
