/*
 * Checks that DataAdjMetaDbUpgrade redeploys a data-adjust entry form whose field size no longer
 * matches its field. The form and table are first built for model 1 and biz model 402. Field row
 * 502 is then given a size of 300 and the model cache is invalidated. After the upgrade runs, the
 * test reads the deployed entity metadata and the deployment records kept by Host.
 */
package kd.epm.emr.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Host;
import stubhost.Store;

public class DataAdjMetaDbUpgradeTest {
    @Test
    public void entryFormIsRedeployedWhenAFieldSizeChanged() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // BM02's data-adjust entry form, deployed with remark as VARCHAR(200)
        Store.load(Paths.get("src/test/resources/upgrade/adjroute.json"));
        DataAdjustCustomFormHelper.buildEntryCustomizedFormAndTable(DataAdjustCustomFormHelper.queryRouteBean(1L, 402L));
        // The size changes only after the form was built, so the deployed remark field is left at
        // 200 while its field row now says 300.
        Store.load("{\"entities\": {\"emr_relationmodelentity\": [{\"id\": 502, \"fieldsize\": 300}]}}");
        // The cache is invalidated after the change, so that the upgrade can't read a copy of
        // model 1 cached before it.
        EpbsModelCacheHelper.invalidateModelKeyById(1L);

        assertTrue(new DataAdjMetaDbUpgrade().excute().isSuccess());
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta("emr_datad_n2", MetaCategory.Entity);
        assertEquals(300, ((TextField) meta.getFieldByKey(DataAdjustCustomFormHelper.getFieldKey("remark"))).getMaxLength());
        // Only records of kind deployMetadata are kept, in the order they were made.
        List<String> deployed = Host.records().stream().map(r -> (Map<?, ?>) r).filter(r -> "deployMetadata".equals(r.get("kind")))
                .map(r -> String.valueOf(r.get("what"))).collect(Collectors.toList());
        // One deployment comes from buildEntryCustomizedFormAndTable and the second from the
        // upgrade.
        assertEquals(2, deployed.size());
        // redeployed as a new form of the entry template, not as what was left of the deleted one
        assertTrue(deployed.get(1).contains("parent emr_datad"));
    }
}
