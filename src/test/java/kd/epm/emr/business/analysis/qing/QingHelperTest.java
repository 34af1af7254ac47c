/*
 * Walks the Qing analysis helpers over the fixture rows of model.json and md.json, one step after
 * another. It covers model lists, the dimensions of cube 404, a filtered data query, a page of
 * dimension members, the F7 and F8 member-picker parameters, and two parameter checks that throw.
 * Values from earlier steps feed later ones. For example, the field that getDimFiled returns is
 * the one passed to createMemberF7 and createMemberF8.
 */
package kd.epm.emr.business.analysis.qing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.analysis.qing.dto.MemberInfo;
import kd.epm.emr.business.analysis.qing.dto.MemberResult;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import stubhost.Store;

public class QingHelperTest {

    @Test
    public void qingListsMembersPickersAndData() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));

        assertEquals("M001", QingHelper.getModelList().get(0).getNumber());
        assertEquals("BM04", QingHelper.getBizModelList(1L).get(2).getNumber());
        // The comparison depends on order, so the dimensions must come back as Entity, Account,
        // Period, Scenario.
        assertEquals(Arrays.asList("Entity", "Account", "Period", "Scenario"), QingHelper.getDimensionAndMeasureList(1L, 404L)
                .getDimensions().stream().map(f -> f.getNumber()).collect(Collectors.toList()));

        Map<String, Object> filter = new HashMap<>();
        filter.put("dimensionNumber", "Entity");
        filter.put("memberNumbers", Arrays.asList("E01", "E02"));
        // The filter limits Entity to E01 and E02. Each row lists the requested dimension members
        // and then the measure, for example E01, A01, 100.
        List<List<String>> rows = QingCalcHelper.getData(1L, 404L, Arrays.asList("Entity", "Account"), Arrays.asList("FMONEY"),
                Collections.singletonList(filter)).getData();
        assertEquals("[[E01, A01, 100], [E01, A02, 40], [E02, A01, 70]]", rows.toString());

        // The arguments after field 101 are 2, 1 and 1. The first member of the page is G01, its
        // parent is Entity, and the page reports three levels in total.
        MemberResult page = QingMemberHelper.getDimensionMember(1L, 404L, 101L, 2, 1, 1);
        MemberInfo g01 = page.getData().get(0);
        assertEquals("G01/Entity", g01.getNumber() + "/" + g01.getParentNumber());
        assertEquals(3, page.getTotalLevel());

        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1);
        params.put("cubeId", 404);
        // params holds modelId and cubeId as Integers. The check helpers turn them into the ids
        // that getDimFiled looks up together with field 101.
        BizModelFieldBean field = QingCheckHelper.getDimFiled(QingCheckHelper.checkAndGetModelId(params),
                QingCheckHelper.checkAndGetBizModelId(params), 101L);
        Map<String, Object> f7 = QingMemberHelper.createMemberF7(1L, 404L, field, 1003L);
        // Member_F7_Param is a JSON string nested under customParams, so it is parsed before
        // selectId is read.
        Map<String, Object> f7Param = JSON.parseObject((String) ((Map<?, ?>) f7.get("customParams")).get("Member_F7_Param"));
        assertEquals("1003", String.valueOf(f7Param.get("selectId")));
        // convertToMembeList turns the JSON entry with id 1002 and scope 50 into members. The F8
        // parameter string must then contain both numbers.
        Map<String, Object> f8 = QingMemberHelper.createMemberF8(1L, 404L, field,
                QingMemberHelper.convertToMembeList(1L, 101L, "[{\"id\":1002,\"scope\":50}]"), params);
        String f8Param = (String) ((Map<?, ?>) f8.get("customParams")).get("Member_F7_Param");
        assertTrue(f8Param, f8Param.contains("1002") && f8Param.contains("50"));

        // params has no field id, so checkAndGetFieldId must throw a KDBizException with the
        // empty-field-id message instead of returning.
        try {
            QingCheckHelper.checkAndGetFieldId(params);
            fail();
        } catch (KDBizException e) {
            assertEquals("字段id参数为空或不存在。", e.getMessage());
        }
        // Field 999 is not a field of cube 404, so the lookup throws the field-not-found message.
        try {
            QingCheckHelper.getDimFiled(1L, 404L, 999L);
            fail();
        } catch (KDBizException e) {
            assertEquals("字段不存在。", e.getMessage());
        }
    }
}
