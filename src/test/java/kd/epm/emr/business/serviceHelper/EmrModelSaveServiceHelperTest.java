/*
 * Writes business-model data through `EmrModelSaveServiceHelper`. An upsert with process
 * conversion stores each entity's leaf or merge member, and a filtered delete removes only the
 * matching rows. A report save into relation model 402 also leaves a data-trace row. The steps
 * share one store, so the delete and the trace checks see what the earlier steps wrote.
 */
package kd.epm.emr.business.serviceHelper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.enums.DmlTypeEnum;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrModelSaveServiceHelperTest {
    /**
     * Builds a cost row for account A02 with fixed From and Route members, keeping insertion order
     * through `LinkedHashMap`. Only the entity, the process and the amount vary.
     */
    private static Map<String, Object> row(String entity, String process, int amount) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Entity", entity);
        r.put("Account", "A02");
        r.put("Process", process);
        r.put("From", "FromNone");
        r.put("Route", "EMR");
        r.put("FMONEY", amount);
        return r;
    }

    /**
     * Lists the A02 rows of business model 401 as Entity/Process=FMONEY, in stored order.
     */
    private static List<String> costs() {
        return BizDataSection.get().rows(401L).stream().filter(r -> "A02".equals(r.get("Account")))
                .map(r -> r.get("Entity") + "/" + r.get("Process") + "=" + r.get("FMONEY")).collect(Collectors.toList());
    }

    @Test
    public void processIsWrittenAsTheLeafOrMergeMemberAndRelationWritesAreTraced() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/serviceHelper/process.json"));
        EmrModelCUDRequest save = new EmrModelCUDRequest(1L, 401L);
        save.setUnifiedRowMeta(false);
        save.setConvertProcess(true);
        save.add(row("E01", "EIRPT", 30));
        save.add(row("G01", "ERADJ", 9));
        EmrModelSaveServiceHelper.upsert(save);
        // EIRPT is stored as IRPT for E01, and ERADJ as CADJ for G01.
        assertEquals(Arrays.asList("E01/IRPT=30", "G01/CADJ=9"), costs());

        // Both filters must match, so only G01's A02 row is deleted.
        EmrModelCUDRequest delete = new EmrModelCUDRequest(1L, 401L,
                Arrays.asList(new QFilter("Entity", "=", "G01"), new QFilter("Account", "=", "A02")));
        EmrModelSaveServiceHelper.executeByType(delete, DmlTypeEnum.DELETE);
        // E01's row is untouched by the delete.
        assertEquals(java.util.Collections.singletonList("E01/IRPT=30"), costs());

        // a relation model's save for a report carries a new trace id into the data trace
        EmrModelCUDRequest notes = new EmrModelCUDRequest(1L, 402L);
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("Entity", "E01");
        note.put("Scenario", "Actual");
        note.put("remark", "checked");
        notes.add(note);
        // The trace parameter carries event type I2 and the operation name `report`.
        EmrModelSaveServiceHelper.saveDataForReport(notes, new TraceInfoParam(EventTypeEnum.I2, "report"), false);
        assertEquals("checked", BizDataSection.get().rows(402L).get(0).get("remark"));
        List<Map<String, Object>> traces = Store.rows("epbs_datatrace");
        // Exactly one trace row is written, and it carries that operation name.
        assertEquals(1, traces.size());
        assertEquals("report", traces.get(0).get("opname"));
    }
}
