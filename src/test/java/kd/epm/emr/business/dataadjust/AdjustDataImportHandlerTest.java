/*
 * Checks that AdjustDataImportHandler turns workbook rows into rows of business model 403 under
 * scheme 521. Each test builds an AdjustDataImportContext, fills a WorkBookData with
 * comma-separated rows and runs execute. It then reads the stored rows back through
 * BizDataSection. Type "1" appends and overwrites rows with the same key. Type "2" first deletes
 * the rows under the replaced members. Rows that fail validation are reported by Excel row number,
 * and then nothing is saved. Every test starts from the same fixtures, which are reloaded before
 * each one.
 */
package kd.epm.emr.business.dataadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import stubhost.Store;
import stubhost.data.BizDataSection;

/** Import into the relation model 403 with scheme 521 (entities under G01 only), as the import page builds it. */
public class AdjustDataImportHandlerTest {
    @Before
    public void load() {
        // Clearing before loading drops rows an earlier test wrote, so the baseline row E02 FY2025
        // M_M01 with amount 3 is the only stored row of 403 when a test begins.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
    }

    /**
     * Builds the context from the cache of model 1 and from the scheme, data range and fields of
     * model 403 under scheme 521. The tests pass type "1" with a null map for append, and type "2"
     * with a map from dimension number to the member numbers being replaced.
     */
    private static AdjustDataImportContext context(String type, Map<String, Set<String>> replace) {
        EmrModelCache cache = EmrModelCacheHelper.get(1L);
        return new AdjustDataImportContext(cache, cache.getBizModelById(403L), DataAdjustSchemeHelper.getScheme(1L, 403L, 521L),
                DataAdjustRangeHelper.getSchemeDataRange(1L, 403L, 521L), DataAdjustHelper.getFields(1L, 403L), 521L, type, replace);
    }

    private static WorkBookData book(String... rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String r : rows) {
            // The limit -1 keeps trailing empty fields, so "E09,FY2024,M_M01,1," gives five values
            // with an empty last one. Without it the split gives four values and v[4] throws
            // ArrayIndexOutOfBoundsException.
            String[] v = r.split(",", -1);
            Map<String, Object> m = new LinkedHashMap<>();
            // The header order fixes which value of a row lands in which column, so every row
            // string must list Entity, Year, Period, amount and remark in that order.
            String[] heads = {"Entity", "Year", "Period", "amount", "remark"};
            for (int i = 0; i < heads.length; i++) {
                // An empty cell is stored as null rather than "", so the handler sees it as a
                // blank cell; that is how ",FY2024,..." triggers the empty Entity error.
                m.put(heads[i], v[i].isEmpty() ? null : v[i]);
            }
            list.add(m);
        }
        WorkBookData book = new WorkBookData();
        book.setFieldDataList(list);
        return book;
    }

    /**
     * Renders the stored rows of 403 as sorted "entity year period amount remark" strings.
     * stripTrailingZeros makes a stored 11.00 read as "11", so the comparison does not depend on
     * the decimal scale.
     */
    private static List<String> data() {
        return BizDataSection.get().rows(403L).stream()
                .map(r -> r.get("Entity") + " " + r.get("Year") + " " + r.get("Period") + " "
                        + new BigDecimal(r.get("amount").toString()).stripTrailingZeros().toPlainString() + " " + r.get("remark"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void templateHasOneColumnPerField() {
        // The header map is keyed by column index 0 to 4. The three dimensions carry the
        // required-field remark. amount and remark have an empty remark, which leaves the trailing
        // space after their column number.
        assertEquals("{0=Entity 必填项。, 1=Year 必填项。, 2=Period 必填项。, 3=amount , 4=remark }",
                new TreeMap<>(context("1", null).getTemplateData(true).getSheetHeaderMap()).entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getColumnNum() + " " + e.getValue().getColumnRemark(),
                                (a, b) -> a, TreeMap::new)).toString());
    }

    @Test
    public void appendAddsNewRowsAndUpdatesRowsWithTheSameKey() {
        AdjustDataImportContext ctx = context("1", null);
        // The third row repeats the key E01/FY2024/M_M02 of the first, so its 11 and "c" replace
        // 10 and "a". "E02|Company 02" is given as number|name, yet it is stored under the number
        // E02.
        WorkBookData book = book("E01,FY2024,M_M02,10,a", "E02|Company 02,FY2025,M_M01,4,b", "E01,FY2024,M_M02,11,c");
        new AdjustDataImportHandler(ctx).execute(book);
        assertEquals(Arrays.asList("E01 FY2024 M_M02 11 c", "E02 FY2025 M_M01 4 b"), data());
        // Three rows go in but only two distinct keys survive the overwrite, so the import count
        // is 2, not 3.
        assertEquals(2, ctx.getImportSizeCount());
        // Because a duplicate key was met, the tip says the import succeeded and the duplicates
        // were overwritten by the model's uniqueness setting.
        assertEquals("导入成功，但存在重复数据，已按数据模型唯一性设置覆盖导入。", ctx.getTip());
    }

    @Test
    public void replaceDeletesTheReplacedMembersAndImportsOnlyTheirRows() {
        Map<String, Set<String>> replace = Collections.singletonMap("Year", new HashSet<>(Collections.singleton("FY2025")));
        // Only Year FY2025 is replaced. The FY2024 row falls outside the replaced members and is
        // not imported. The stored row E02 FY2025 M_M01 is deleted, because it sits under FY2025.
        new AdjustDataImportHandler(context("2", replace)).execute(book("E01,FY2024,M_M01,1,x", "E02,FY2025,M_M03,2,y"));
        assertEquals(Arrays.asList("E02 FY2025 M_M03 2 y"), data());
    }

    @Test
    public void rowErrorsAreReportedByExcelRowAndNothingIsSaved() {
        // The first data row is Excel row 2, below the header, so these six rows map to Excel rows
        // 2 to 7. The first row is valid. The others hit, in turn, an empty Entity, a member
        // outside the scheme range, a non-numeric amount, a 21-character remark against a limit of
        // 20, and an unknown member E09.
        WorkBookData book = book("E01,FY2024,M_M02,10,a", ",FY2024,M_M01,1,", "EntityNone,FY2024,M_M01,1,",
                "E01,FY2024,M_M01,x,", "E01,FY2024,M_M01,1,aaaaaaaaaaaaaaaaaaaaa", "E09,FY2024,M_M01,1,");
        new AdjustDataImportHandler(context("1", null)).execute(book);
        assertFalse(book.getValidResult().isOk());
        Map<String, String> errors = new TreeMap<>(book.getValidResult().getValidResultMap());
        // The error map is keyed by Excel row. Row 2 has no entry because it passed, and a TreeMap
        // orders the rest as 3 to 7.
        assertEquals("{3=“Entity”不能为空。, 4=“Entity”的“EntityNone”不在方案规定的数据范围内，请检查数据。, "
                + "5=“Amount”的类型是“数值”，请检查数据的正确性。, 6=“Remark”值的长度超过了模型字段设置的最大长度“20”，请检查数据。, "
                + "7=系统中找不到编码为“E09”的“Entity”（区分大小写），请检查数据。}", errors.toString());
        // Even the valid first row was not written, so only the baseline row remains.
        assertEquals(Arrays.asList("E02 FY2025 M_M01 3 stored"), data());
    }
}
