/*
 * Feeds three parsed Excel rows to ShareFactorDetailsExcelImportHandler for static factor 9501 and
 * checks which rows become factor entries and which are reported. The context shares the entries
 * list with the test, so accepted rows can be read from it after execute. Rejected rows land in
 * the workbook's valid result, keyed by row number.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Store;

public class ShareFactorDetailsExcelImportHandlerTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/sharerule/execute.json"));
    }

    /**
     * Keys are column indexes, matching the head map that puts Entity in column 0 and the numeric
     * value column in column 1.
     */
    private static Map<Integer, String> row(String entity, String value) {
        Map<Integer, String> r = new HashMap<>();
        r.put(0, entity);
        r.put(1, value);
        return r;
    }

    @Test
    public void rowsBecomeFactorEntriesAndBadRowsAreReported() {
        List<ShareFactorStaticEntryDataVO> entries = new ArrayList<>();
        ShareFactorDetailsImportContext context = new ShareFactorDetailsImportContext(EpbsModelCacheHelper.get(1L),
                ShareFactorHelper.getFieldsByFactorId(9501L), entries, "0", "1");
        context.setModelId(1L);
        context.setBizModelId(4102L);
        WorkBookData data = new WorkBookData();
        Map<String, Integer> head = new HashMap<>();
        head.put("Entity", 0);
        head.put(ShareFactorDetailsExcelImportHandler.NUMBERVALUE, 1);
        data.setHeadIndexMap(head);
        // Only E01 with 60 is kept: E99 is not a member, and E02 with 140 is outside the range of
        // above 0 and up to 100.
        data.setRows(Arrays.asList(row("E01", "60"), row("E99", "40"), row("E02", "140")));
        new ShareFactorDetailsExcelImportHandler(context).execute(data);

        assertEquals(1, entries.size());
        // An accepted member is stored as number|name, here E01|Company 01.
        assertEquals("E01|Company 01", entries.get(0).getColDataList().get(0).getVal());
        assertEquals(0, new java.math.BigDecimal("60").compareTo(new java.math.BigDecimal(entries.get(0).getValue())));
        assertFalse(data.getValidResult().isOk());
        // Each result key is the list index plus 2; for example, E99 at index 1 is reported under
        // "3".
        assertEquals("Entity不存在。", data.getValidResult().getValidResultMap().get("3"));
        assertEquals("“数值%”应大于0且小于或等于100。", data.getValidResult().getValidResultMap().get("4"));
    }
}
