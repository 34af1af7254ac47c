/*
 * Checks that the SDK service builds forms from number-based parameters. It resolves model and
 * business model numbers to ids and member numbers to members, drops dimensions it cannot resolve,
 * and stores the serialized input in the form's custom param. The test reads that input back from
 * the form it returns. One path builds a data query with a field map, the other an analytics query
 * with column and row maps.
 */
package kd.epm.emr.business.analysis;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticParamsInput;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.sdk.epm.emr.dataquery.dto.EmrAdanalyticQueryParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrDataQueryParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrSelectItem;
import stubhost.Store;

public class SDKDataQueryServiceTest {
    /**
     * Builds a selection from a member number and a scope only; the service is left to find the
     * id.
     */
    private static EmrSelectItem item(String val, int scope) {
        EmrSelectItem i = new EmrSelectItem();
        i.setVal(val);
        i.setScope(scope);
        return i;
    }

    @Test
    public void formsOpenWithTheQueryBuiltFromNumbers() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        SDKDataQueryService service = new SDKDataQueryService();

        EmrDataQueryParameter q = new EmrDataQueryParameter();
        q.setModelNumber("M001");
        q.setBizModelNumber("BM04");
        Map<String, List<EmrSelectItem>> fields = new LinkedHashMap<>();
        fields.put("Entity", Collections.singletonList(item("E01", 10)));
        // "Unknown" matches no dimension, and the key check below shows it is dropped without an
        // error.
        fields.put("Unknown", Collections.singletonList(item("X", 10)));
        q.setFieldMap(fields);
        FormShowParameter shown = service.getDataQueryFormShowParameter(null, q);
        assertEquals("emr_dataqueryanalytics", shown.getFormId());
        // The input sits under FormHelper.CUSTOM_PARAM_KEY as serialized bytes. deSerializedBytes
        // gives it back in the type of the variable it is assigned to.
        DataQueryParamsInput in = ObjectSerialUtil.deSerializedBytes(shown.getCustomParam(FormHelper.CUSTOM_PARAM_KEY));
        EmrDataQueryParams params = in.getEmrDataQueryParams();
        // BM04 resolves to business model 404.
        assertEquals(Long.valueOf(404L), params.getBizModelId());
        assertEquals(Arrays.asList(101L), new java.util.ArrayList<>(params.getFieldMap().keySet()));
        // E01 resolves to member id 1003.
        assertEquals(Long.valueOf(1003L), params.getFieldMap().get(101L).getMembers().get(0).getId());

        EmrAdanalyticQueryParameter a = new EmrAdanalyticQueryParameter();
        a.setModelNumber("M001");
        a.setBizModelNumber("BM04");
        // Column and row maps are keyed by dimension number; the result keys them by dimension id,
        // 101 and 102.
        LinkedHashMap<String, EmrSelectItem> col = new LinkedHashMap<>();
        col.put("Entity", item("G01", 50));
        a.setColMap(col);
        LinkedHashMap<String, EmrSelectItem> row = new LinkedHashMap<>();
        row.put("Account", item("A01", 10));
        a.setRowMap(row);
        shown = service.getAdanalyticQueryFormShowParameter(null, a);
        assertEquals("emr_adanalyticsquery", shown.getFormId());
        AdanalyticParamsInput ain = ObjectSerialUtil.deSerializedBytes(shown.getCustomParam(FormHelper.CUSTOM_PARAM_KEY));
        AdanalyticsSavaDto dto = ain.getAdanalyticsSavaDto();
        assertEquals("G01", dto.getRightAreaDto().getMuiltModelParam().getColMap().get(101L).get(0).getNumber());
        // Scope 50 passes through unchanged into the column member.
        assertEquals(50, dto.getRightAreaDto().getMuiltModelParam().getColMap().get(101L).get(0).getScope());
        assertEquals("A01", dto.getRightAreaDto().getMuiltModelParam().getRowMap().get(102L).get(0).getNumber());
    }
}
