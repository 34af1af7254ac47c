/*
 * Presets period view 207 and checks the tree it builds: halves, quarters and months under a given
 * root, dated from the view's fiscal year. A second run must add nothing. doCreatePreset takes
 * three things: the view row, a DimTypeBean naming the dimension type and the member entity to
 * write, and the id of the root member the tree hangs from. Numbers get the view number as a
 * prefix because FV is not the default view.
 */
package kd.epm.emr.business.model.member.preset;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import stubhost.Store;

public class MemberPresetFactoryTest {
    @Test
    public void aMonthPeriodViewGetsHalvesQuartersAndMonthsOfItsFiscalYear() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/preset.json"));
        DimTypeBean type = new DimTypeBean();
        type.setDimTypeEnum(DimTypeEnum.Period);
        // Tells the factory which entity the new period members are written to.
        type.setMemberTreemodel("emr_memberofperiod");
        MemberPresetFactory.doCreatePreset(BusinessDataServiceHelper.loadSingle(207L, "emr_struct_view"), type, 3101L);

        // Collectors.toMap throws on a duplicate key, so this also checks that every number in
        // view 207 is unique.
        Map<String, Map<String, Object>> byNumber = Store.rows("emr_memberofperiod").stream()
                .filter(r -> ((Number) r.get("view")).longValue() == 207L).collect(Collectors.toMap(r -> (String) r.get("number"), r -> r));
        // the root, 2 halves, 4 quarters and 12 months
        assertEquals(19, byNumber.size());
        // view FV is not the default view: its number prefixes every member's number
        Map<String, Object> hy2 = byNumber.get("FVHY2");
        Map<String, Object> q4 = byNumber.get("FVQ4");
        // FVM_M11 is the eleventh fiscal month.
        Map<String, Object> feb = byNumber.get("FVM_M11");
        assertEquals(3101L, hy2.get("parent"));
        assertEquals(hy2.get("id"), q4.get("parent"));
        // The chain runs root 3101, then half, then quarter, then month, matching the level 4
        // checked below.
        assertEquals(q4.get("id"), feb.get("parent"));
        // parents are dynamically calculated, months stored
        assertEquals("2", q4.get("storagetype"));
        assertEquals("1", feb.get("storagetype"));
        // the fiscal year starts in April 2024: its 11th month is February 2025
        assertEquals(2025, ((Number) feb.get("startyear")).intValue());
        assertEquals(2, ((Number) feb.get("startmonth")).intValue());
        // 28 because February 2025 is not a leap month.
        assertEquals(28, ((Number) feb.get("endday")).intValue());
        // Halves split the fiscal year at six months: starting in April, the second half runs
        // October to March, so its end month is 3.
        assertEquals(3, ((Number) hy2.get("endmonth")).intValue());
        assertEquals(4, ((Number) feb.get("level")).intValue());

        // members below level 1 show the view is preset: a second run adds none
        MemberPresetFactory.doCreatePreset(BusinessDataServiceHelper.loadSingle(207L, "emr_struct_view"), type, 3101L);
        // Counted again without toMap, so a duplicate would show as a higher count instead of an
        // exception.
        assertEquals(19, Store.rows("emr_memberofperiod").stream().filter(r -> ((Number) r.get("view")).longValue() == 207L).count());
    }
}
